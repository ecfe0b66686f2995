package com.cynovio.powerworks.overhead;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Wire coil: used on poles it selects, links or unlinks them; sneak-use in the air cancels a selection. */
public final class HvWireCoilItem extends Item {
    public HvWireCoilItem(Properties properties) { super(properties); }

    @Override public InteractionResult useOn(UseOnContext context) {
        return OverheadWires.use(context);
    }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only a sneaking use away from any block cancels; the server sends the message.
        if (!player.isShiftKeyDown()) return InteractionResult.PASS;
        if (!level.isClientSide()) OverheadWires.cancel(player);
        return InteractionResult.SUCCESS;
    }
}
