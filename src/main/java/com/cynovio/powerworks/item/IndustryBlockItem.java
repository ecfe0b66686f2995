/*
 * Block item for industry blocks that keeps NetworkBlockItem's placement check and extends the
 * tooltip. It adds one gray line per translation key given at construction, in that order, then a
 * dark-aqua workshop guide line.
 */
package com.cynovio.powerworks.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

public final class IndustryBlockItem extends NetworkBlockItem {
    private final String[] tooltipKeys;

    public IndustryBlockItem(Block block, Properties properties, String... tooltipKeys) {
        super(block, properties);
        // Cloning the varargs array means later changes to the caller's array cannot alter the
        // tooltip.
        this.tooltipKeys = tooltipKeys.clone();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        for (String translationKey : tooltipKeys) tooltip.accept(Component.translatable(translationKey).withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.powerworks.workshop_guide").withStyle(ChatFormatting.DARK_AQUA));
    }
}
