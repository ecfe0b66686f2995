/*
 * Routes player interactions with the hose item. On the client, using the item in the air goes
 * through a replaceable gate predicate that yields SUCCESS or FAIL. Using it on a block, and any
 * server-side use, is handed to WaterHoses. registerInteractions adds Fabric callbacks that give
 * the hose result for air use on the client and for block use on both sides.
 */
package com.cynovio.powerworks.water;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Hose item: client taps go through a gate; server-side use is handled by WaterHoses. */
public final class WaterHoseItem extends Item {
    /**
     * The default gate accepts every tap; setClientTapGate replaces it and rejects null.
     */
    private static java.util.function.Predicate<InteractionHand> clientTapGate = hand -> true;

    public static void setClientTapGate(java.util.function.Predicate<InteractionHand> gate) {
        clientTapGate = java.util.Objects.requireNonNull(gate);
    }

    static InteractionResult clientTap(InteractionHand hand) {
        return clientTapGate.test(hand) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    public static void registerInteractions() {
        // Only client-side air use is answered here; on the server this returns PASS, so the
        // item's own use method runs.
        UseItemCallback.EVENT.register((player, level, hand) ->
                level.isClientSide() && player.getItemInHand(hand).getItem() instanceof WaterHoseItem
                        ? clientTap(hand) : InteractionResult.PASS);
        // Runs on both sides and returns whatever WaterHoses.use gives for the clicked block.
        UseBlockCallback.EVENT.register((player, level, hand, hit) ->
                player.getItemInHand(hand).getItem() instanceof WaterHoseItem
                        ? WaterHoses.use(new UseOnContext(player, hand, hit)) : InteractionResult.PASS);
    }

    public WaterHoseItem(Properties properties) { super(properties); }

    @Override public InteractionResult useOn(UseOnContext context) {
        return WaterHoses.use(context);
    }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Client taps stop at the gate and never reach cancel or useFromEye.
        if (level.isClientSide()) return clientTap(hand);
        // Sneaking while using the hose in the air cancels through WaterHoses instead of starting
        // a use from the eye.
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide()) WaterHoses.cancel(player);
            return InteractionResult.SUCCESS;
        }
        return WaterHoses.useFromEye(player, hand);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            java.util.function.Consumer<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, lines, flag);
        // Adds four gray tooltip lines whose translation keys end in these suffixes, after the
        // base item's lines.
        for (String line : new String[] {"connect", "ports", "length", "disconnect"}) {
            lines.accept(Component.translatable("tooltip.powerworks.water_hose." + line)
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
    }
}
