/*
 * Places a battery block from an item stack that may carry a stored charge, and describes that
 * charge in the tooltip. Placement fails outright when BatteryItemData reports the charge as
 * invalid. After a successful server-side placement, a charged stack has its charge entry cleared.
 * The tooltip shows either the stored amount against its 65536 ceiling or the invalid-charge
 * message, followed by fixed gray hint lines.
 */
package com.cynovio.powerworks.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public final class BatteryBlockItem extends NetworkBlockItem {
    public BatteryBlockItem(Block block, Properties properties) { super(block, properties); }

    @Override public InteractionResult place(BlockPlaceContext context) {
        // An empty stack cannot supply charge data, so placement fails before anything is read.
        ItemStack stack = context.getItemInHand(); if (stack.isEmpty()) return InteractionResult.FAIL;
        // An invalid charge fails on both sides, but only the server sends the overlay message,
        // and only when a player is present.
        BatteryItemData.Charge charge = BatteryItemData.read(stack); if (!charge.valid()) {
            if (!context.getLevel().isClientSide() && context.getPlayer() != null)
                context.getPlayer().sendOverlayMessage(Component.translatable("message.powerworks.battery_invalid"));
            return InteractionResult.FAIL;
        }
        InteractionResult result = super.place(context);
        // Clearing happens only on the server, and only after super.place reports a consumed
        // action. Uncharged stacks are left alone. clear also restores the stack-size limit to 64.
        if (charge.present() && result.consumesAction() && !context.getLevel().isClientSide()) BatteryItemData.clear(stack);
        return result;
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        BatteryItemData.Charge charge = BatteryItemData.read(stack);
        // 65536 is the same upper bound that BatteryItemData.read accepts for a stored charge.
        tooltip.accept(charge.valid() ? Component.translatable("tooltip.powerworks.battery_charge", charge.stored(), 65536L).withStyle(ChatFormatting.GRAY)
                : Component.translatable("message.powerworks.battery_invalid").withStyle(ChatFormatting.RED));
        tooltip.accept(Component.translatable("tooltip.powerworks.battery").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.powerworks.battery.mining").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.powerworks.battery.stacking").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.powerworks.battery.comparator").withStyle(ChatFormatting.GRAY));
    }
}
