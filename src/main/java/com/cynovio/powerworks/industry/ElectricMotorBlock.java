package com.cynovio.powerworks.industry;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlock;
import com.cynovio.powerworks.energy.VoltageTier;
import com.cynovio.powerworks.item.EnergyMeterItem;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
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

/**
 * LV motor whose shaft on the FACING side drives the machine in front of it; power comes in at the
 * back. Plain use toggles it, sneak-use shows its meter.
 */
public final class ElectricMotorBlock extends PowerNodeBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty ENABLED = BlockStateProperties.ENABLED;
    /**
     * RUNNING reuses the POWERED property; the entity sets it after paid work.
     */
    public static final BooleanProperty RUNNING = BlockStateProperties.POWERED;

    public ElectricMotorBlock(BlockBehaviour.Properties properties) {
        super(properties, Kind.MOTOR);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(ENABLED, true).setValue(RUNNING, false));
    }

    /** Sneaking with an item in hand skips block use, so this callback sends it to interact. */
    public static void registerInteractions() {
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            ItemStack held = player.getItemInHand(hand);
            // Meters and block items are left to their normal handling.
            if (player.isSpectator() || !player.isShiftKeyDown() || held.isEmpty()
                    || held.getItem() instanceof EnergyMeterItem || held.getItem() instanceof BlockItem) {
                return InteractionResult.PASS;
            }
            BlockState state = level.getBlockState(hit.getBlockPos());
            return state.getBlock() instanceof ElectricMotorBlock motor
                    ? motor.interact(state, level, hit.getBlockPos(), player) : InteractionResult.PASS;
        });
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ENABLED, RUNNING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The shaft points the way the placer looks, like the crusher it drives.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public VoltageTier physicalPort(BlockState state, Direction face) {
        // Only the back face, opposite the shaft, has a port.
        return face == state.getValue(FACING).getOpposite() ? VoltageTier.LV : null;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ElectricMotorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (type != Powerworks.MOTOR_ENTITY) return null;
        // The server runs the network tick; the client only turns the shaft.
        return level.isClientSide()
                ? (world, pos, current, entity) -> {
                    if (entity instanceof ElectricMotorBlockEntity motor) motor.tickClientRotor();
                }
                : (world, pos, current, entity) -> {
                    if (entity instanceof ElectricMotorBlockEntity motor) motor.serverTick();
                };
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.getItem() instanceof EnergyMeterItem) return InteractionResult.PASS;
        // Sneaking with a block item passes so the block can be placed against the motor.
        if (player.isShiftKeyDown() && stack.getItem() instanceof BlockItem) return InteractionResult.PASS;
        // An empty main hand defers to a meter held in the offhand.
        if (hand == InteractionHand.MAIN_HAND && stack.isEmpty()
                && player.getOffhandItem().getItem() instanceof EnergyMeterItem) return InteractionResult.PASS;
        return interact(state, level, pos, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        return interact(state, level, pos, player);
    }

    private InteractionResult interact(BlockState state, Level level, BlockPos pos, Player player) {
        if (player.isSpectator()) return InteractionResult.PASS;
        // Changes happen on the server only, and both sides return SUCCESS.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ElectricMotorBlockEntity motor) {
            if (player.isShiftKeyDown()) {
                motor.showMeter(player);
            } else {
                boolean enabled = !state.getValue(ENABLED);
                // Toggling also clears RUNNING; the entity sets it again after a paid tick.
                level.setBlock(pos, state.setValue(ENABLED, enabled).setValue(RUNNING, false), Block.UPDATE_ALL);
                player.sendOverlayMessage(Component.translatable(
                        "message.powerworks.motor_" + (enabled ? "enabled" : "disabled")));
            }
        }
        return InteractionResult.SUCCESS;
    }
}
