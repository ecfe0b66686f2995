/*
 * Defines the electric furnace block with a horizontal facing, an ENABLED switch and a RUNNING
 * flag, plus a ticker that calls ElectricFurnaceBlockEntity.serverTick only on the server. Three
 * use paths lead into interact: useItemOn, useWithoutItem and the global callback from
 * registerInteractions. interact checks OPERATE permission, then opens the menu when the player
 * sneaks, or otherwise toggles ENABLED and clears RUNNING. Energy meters, and block items while
 * sneaking, pass through so that the item's own use goes ahead.
 */
package com.cynovio.powerworks.industry;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.access.NetworkAccessService;
import com.cynovio.powerworks.access.NetworkPermission;
import com.cynovio.powerworks.block.PowerNodeBlock;
import com.cynovio.powerworks.item.EnergyMeterItem;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

public final class ElectricFurnaceBlock extends PowerNodeBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty ENABLED = BlockStateProperties.ENABLED;
    public static final BooleanProperty RUNNING = BooleanProperty.create("running");

    public ElectricFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties, PowerNodeBlock.Kind.FURNACE);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(ENABLED, true).setValue(RUNNING, false));
    }

    public static void registerInteractions() {
        // Handles sneak-use while holding an item other than a meter or block item; vanilla skips
        // block use handlers when a sneaking player holds an item, so this callback is what lets
        // such a click open the menu.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            ItemStack held = player.getItemInHand(hand);
            if (player.isSpectator() || !player.isShiftKeyDown() || held.getItem() instanceof EnergyMeterItem
                    || held.getItem() instanceof BlockItem) {
                return InteractionResult.PASS;
            }
            // An empty hand gives way to a block item or meter held in the other hand.
            ItemStack other = player.getItemInHand(hand == InteractionHand.MAIN_HAND
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            if (held.isEmpty() && (other.getItem() instanceof BlockItem
                    || other.getItem() instanceof EnergyMeterItem)) return InteractionResult.PASS;
            BlockState state = level.getBlockState(hit.getBlockPos());
            // Only furnace blocks are handled; any other block is passed on.
            return state.getBlock() instanceof ElectricFurnaceBlock furnace
                    ? furnace.interact(state, level, hit.getBlockPos(), player) : InteractionResult.PASS;
        });
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ENABLED, RUNNING);
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces toward the placing player, with the default ENABLED true and RUNNING false.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }
    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }
    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation it applies to the current facing.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ElectricFurnaceBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The client and other entity types get no ticker.
        return level.isClientSide() || type != Powerworks.ELECTRIC_FURNACE_ENTITY ? null : (world, pos, currentState, entity) -> {
            if (entity instanceof ElectricFurnaceBlockEntity furnace) furnace.serverTick();
        };
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Meters, and block items while sneaking, pass so that placement or metering happens
        // instead.
        if (stack.getItem() instanceof EnergyMeterItem
                || player.isShiftKeyDown() && stack.getItem() instanceof BlockItem) return InteractionResult.PASS;
        // An empty main hand defers to a meter held in the offhand.
        if (hand == InteractionHand.MAIN_HAND && stack.isEmpty()
                && player.getOffhandItem().getItem() instanceof EnergyMeterItem) return InteractionResult.PASS;
        return interact(state, level, pos, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Item priority belongs to the offhand meter even when the main hand is empty.
        if (player.getOffhandItem().getItem() instanceof EnergyMeterItem) return InteractionResult.PASS;
        return interact(state, level, pos, player);
    }

    private InteractionResult interact(BlockState state, Level level, BlockPos pos, Player player) {
        if (player.isSpectator()) return InteractionResult.PASS;
        // On the client, or with no furnace entity, nothing changes, yet SUCCESS is still
        // returned.
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof ElectricFurnaceBlockEntity furnace) {
            // A player without OPERATE permission gets FAIL, so neither the menu nor the toggle
            // happens.
            if (!NetworkAccessService.permits(server, furnace, player.getUUID(), NetworkPermission.OPERATE)) return InteractionResult.FAIL;
            if (player.isShiftKeyDown()) player.openMenu(furnace);
            else {
                boolean enabled = !state.getValue(ENABLED);
                // Each toggle resets RUNNING to false, and UPDATE_ALL sends the new state to
                // neighbours and clients.
                level.setBlock(pos, state.setValue(ENABLED, enabled).setValue(RUNNING, false), Block.UPDATE_ALL);
                player.sendOverlayMessage(Component.translatable("message.powerworks.electric_furnace_"
                        + (enabled ? "enabled" : "disabled")));
            }
        }
        return InteractionResult.SUCCESS;
    }
}
