/*
 * Tank block item that checks the stack's water payload before placing. It refuses placement, with
 * an overlay message, when the payload is invalid. After a successful server-side placement of a
 * stack that carried a payload, it strips the payload from the stack. The tooltip shows the stored
 * volume, or an invalid marker in red, followed by fixed informational lines.
 */
package com.cynovio.powerworks.water;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/** Placement refuses an invalid water payload and clears a valid one from the stack once placed. */
public final class WaterTankBlockItem extends BlockItem {
    public WaterTankBlockItem(Block block, Item.Properties properties) { super(block, properties); }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        ItemStack stack = context.getItemInHand();
        // An empty stack can never place.
        if (stack.isEmpty()) return InteractionResult.FAIL;
        var water = WaterTankItemData.read(stack);
        if (!water.valid()) {
            // The message is sent only on the server and only when a player is present, but
            // placement fails on both sides.
            if (!context.getLevel().isClientSide() && context.getPlayer() != null) context.getPlayer().sendOverlayMessage(Component.translatable("message.powerworks.water_tank_invalid"));
            return InteractionResult.FAIL;
        }
        InteractionResult result = super.place(context);
        // Clearing needs a payload, an action that was consumed, and the server side;
        // WaterTankItemData.clear also resets the stack limit to 64.
        if (water.present() && result.consumesAction() && !context.getLevel().isClientSide()) WaterTankItemData.clear(stack);
        return result;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, lines, flag);
        var water = WaterTankItemData.read(stack);
        // For an invalid payload, read reports volume 0, so the red line is passed 0 and the
        // capacity as its arguments.
        lines.accept(Component.translatable(water.valid() ? "gui.powerworks.water_tank.precise" : "message.powerworks.water_tank_invalid", water.volumeMl(), WaterTankBlockEntity.CAPACITY_ML).withStyle(water.valid() ? ChatFormatting.GRAY : ChatFormatting.RED));
        // Static informational lines.
        for (String key : new String[]{"capacity", "hoses", "passive", "controls", "mining"}) lines.accept(Component.translatable("tooltip.powerworks.water_tank." + key).withStyle(ChatFormatting.GRAY));
    }
}
