/*
 * Places a vehicle charger through VehicleChargerAssembly, on top of NetworkBlockItem's node
 * check, and adds the same tooltip lines as IndustryBlockItem. place rejects stacks that carry
 * block entity or block state components. It also fails while VehicleChargerAssembly.placing() is
 * true. On the server it wraps normal placement, whose placeBlock override runs the assembly
 * preflight. A failure either way, whether a thrown PlacementAborted or a false result from
 * placeBlock, rolls the placement back and sends the player an overlay message.
 */
package com.cynovio.powerworks.item;

import com.cynovio.powerworks.vehicle.VehicleChargerAssembly;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class VehicleChargerBlockItem extends NetworkBlockItem {
    private final String[] tooltipKeys;

    public VehicleChargerBlockItem(Block block, Properties properties, String... tooltipKeys) {
        super(block, properties); this.tooltipKeys = tooltipKeys.clone();
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        for (String translationKey : tooltipKeys) tooltip.accept(Component.translatable(translationKey).withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.powerworks.workshop_guide").withStyle(ChatFormatting.DARK_AQUA));
    }

    @Override public InteractionResult place(BlockPlaceContext context) {
        ItemStack stack = context.getItemInHand();
        // This check runs on both sides, so the client fails too. The message is only sent from
        // the server.
        if (stack.has(DataComponents.BLOCK_ENTITY_DATA) || stack.has(DataComponents.BLOCK_STATE)) {
            if (!context.getLevel().isClientSide() && context.getPlayer() != null)
                context.getPlayer().sendOverlayMessage(Component.translatable("message.powerworks.charger_item_data_rejected"));
            return InteractionResult.FAIL;
        }
        if (VehicleChargerAssembly.placing()) return InteractionResult.FAIL;
        // The client reports success without placing anything, leaving the whole assembly
        // placement to the server.
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        // endPlacement in the finally runs whether super.place returns normally, returns a
        // failure, or throws.
        try { return super.place(context); }
        catch (VehicleChargerAssembly.PlacementAborted aborted) {
            VehicleChargerAssembly.rollbackPlacement();
            if (context.getPlayer() != null) context.getPlayer().sendOverlayMessage(Component.translatable("message.powerworks.charger_placement_blocked"));
            return InteractionResult.FAIL;
        } finally { VehicleChargerAssembly.endPlacement(); }
    }

    /**
     * BlockItem.place calls this to set the block and treats false as a failed placement. Here, a
     * null preflight or a failed place() both roll back before returning false.
     */
    @Override protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        VehicleChargerAssembly.Placement placement = VehicleChargerAssembly.preflight(context, state);
        if (placement != null && placement.place()) return true;
        VehicleChargerAssembly.rollbackPlacement();
        if (context.getPlayer() != null) context.getPlayer().sendOverlayMessage(Component.translatable("message.powerworks.charger_placement_blocked"));
        return false;
    }
}
