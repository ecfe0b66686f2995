package com.cynovio.powerworks.access;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlock;
import com.cynovio.powerworks.energy.VoltageTier;
import com.cynovio.powerworks.item.EnergyMeterItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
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
 * Public charging outlet: LV input at the back, LV output to the connected customer at the front.
 * Empty-handed clicks go to PublicOutletBlockEntity.interact with the clicked face.
 */
public final class PublicOutletBlock extends PowerNodeBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty ENABLED = BlockStateProperties.ENABLED;
    /**
     * Mirrors of the entity's service and customer state, kept for the model; CONNECTED appears
     * as attached in block states.
     */
    public static final BooleanProperty PUBLIC = BooleanProperty.create("public");
    public static final BooleanProperty CONNECTED = BlockStateProperties.ATTACHED;

    public PublicOutletBlock(BlockBehaviour.Properties properties) {
        super(properties, Kind.PUBLIC_OUTLET);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(ENABLED, true).setValue(PUBLIC, false).setValue(CONNECTED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ENABLED, PUBLIC, CONNECTED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front, where customers connect, faces the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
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
        // Front and back carry LV; the sides have no port.
        Direction facing = state.getValue(FACING);
        return face == facing || face == facing.getOpposite() ? VoltageTier.LV : null;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PublicOutletBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks, and only for the outlet entity type.
        return level.isClientSide() || type != Powerworks.PUBLIC_OUTLET_ENTITY ? null
                : (world, pos, blockState, entity) -> {
                    if (entity instanceof PublicOutletBlockEntity outlet) outlet.serverTick();
                };
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // A placed outlet starts with an empty account, whatever the item carried.
        if (level instanceof ServerLevel serverLevel
                && serverLevel.getBlockEntity(pos) instanceof PublicOutletBlockEntity outlet) {
            outlet.resetItemAuthority();
        }
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Passing lets the meter item's own use run, or a block be placed against the outlet.
        if (stack.getItem() instanceof EnergyMeterItem) return InteractionResult.PASS;
        if (player.isShiftKeyDown() && stack.getItem() instanceof BlockItem) return InteractionResult.PASS;
        if (hand == InteractionHand.MAIN_HAND && stack.isEmpty()
                && player.getOffhandItem().getItem() instanceof EnergyMeterItem) return InteractionResult.PASS;
        // An empty hand continues to useWithoutItem; a click with any other item shows the meter.
        if (stack.isEmpty()) return super.useItemOn(stack, state, level, pos, player, hand, hit);
        if (player.isSpectator()) return InteractionResult.PASS;
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof PublicOutletBlockEntity outlet) {
            outlet.showMeter(player);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (player.isSpectator()) return InteractionResult.PASS;
        // The client reports success without acting; the server decides.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer actor)
                || !(level.getBlockEntity(pos) instanceof PublicOutletBlockEntity outlet)) return InteractionResult.FAIL;
        return outlet.interact(actor, hit.getDirection()) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }
}
