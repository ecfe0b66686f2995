/*
 * Satellite cells of a multi-cell charger. Their state copies the central block's properties and
 * adds PART (1 to 3) and WALLBOX, and each cell gets a VehicleChargerPartBlockEntity but no
 * ticker. getShape picks the WALLBOX or URBAN profile from the WALLBOX flag and draws the cell
 * that the profile maps to this part index and facing. Clicks pass the same filters as the central
 * block, then go through the static interact. It resolves the central block entity and calls the
 * central block's interact, so both the cable and the meter behave as they do at the center.
 */
package com.cynovio.powerworks.vehicle;

import com.cynovio.powerworks.item.EnergyMeterItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Non-ticking placeable footprint cells that delegate entirely to the central charger logic. */
public final class VehicleChargerPartBlock extends Block implements EntityBlock {
    /**
     * Part index limited to 1 to 3; getShape maps it to a cell with partCell.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 1, 3);
    /**
     * Picks the WALLBOX profile when true and URBAN when false; no other profile is reachable from
     * a part.
     */
    public static final BooleanProperty WALLBOX = BooleanProperty.create("wallbox");

    public VehicleChargerPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Uses the central block's own property objects, so rotate, mirror and
        // VehicleChargerBlock.shape read FACING and CONNECTED from a part state the same way as at
        // the center.
        registerDefaultState(stateDefinition.any().setValue(PART, 1).setValue(WALLBOX, false)
                .setValue(VehicleChargerBlock.FACING, Direction.NORTH)
                .setValue(VehicleChargerBlock.ENABLED, true)
                .setValue(VehicleChargerBlock.CONNECTED, false)
                .setValue(VehicleChargerBlock.RUNNING, false)
                .setValue(VehicleChargerBlock.PUBLIC, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART, WALLBOX, VehicleChargerBlock.FACING, VehicleChargerBlock.ENABLED,
                VehicleChargerBlock.CONNECTED, VehicleChargerBlock.RUNNING, VehicleChargerBlock.PUBLIC);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(VehicleChargerBlock.FACING,
                rotation.rotate(state.getValue(VehicleChargerBlock.FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return rotate(state, mirror.getRotation(state.getValue(VehicleChargerBlock.FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new VehicleChargerPartBlockEntity(pos, state);
    }

    /** Parts beyond the cells the profile occupies have no shape. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        ChargerGeometryProfile geometry = state.getValue(WALLBOX)
                ? ChargerGeometryProfile.WALLBOX : ChargerGeometryProfile.URBAN;
        // Compared with the occupied-cell count for the current facing. With 3 occupied cells,
        // parts 1 and 2 get a shape and part 3 is empty.
        if (state.getValue(PART) >= geometry.occupiedCells(VehicleChargerAssembly.facing(state)).size()) {
            return Shapes.empty();
        }
        // Facing comes from VehicleChargerAssembly.facing(state) for both the count and the cell
        // lookup.
        return VehicleChargerBlock.shape(geometry, state, geometry.partCell(
                state.getValue(PART), VehicleChargerAssembly.facing(state)));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Meters, sneaking with a block item, and an empty main hand with a meter in the off hand
        // all pass, as on the central block.
        if (stack.getItem() instanceof EnergyMeterItem
                || (player.isShiftKeyDown() && stack.getItem() instanceof BlockItem)
                || (hand == InteractionHand.MAIN_HAND && stack.isEmpty()
                && player.getOffhandItem().getItem() instanceof EnergyMeterItem)) {
            return InteractionResult.PASS;
        }
        return interact(level, pos, player, hand == InteractionHand.MAIN_HAND && stack.isEmpty());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        return interact(level, pos, player, true);
    }

    /** Resolve every part cell to the center so all interaction semantics remain singular. */
    public static InteractionResult interact(Level level, BlockPos pos, Player player, boolean handledEmpty) {
        if (player.isSpectator()) return InteractionResult.PASS;
        // Unlike the central interact, this returns early on the client without resolving
        // anything; the server does the work.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        VehicleChargerBlockEntity center = VehicleChargerAssembly.resolve(level, pos);
        // A part with no resolvable center, or an incomplete assembly, gets the incomplete
        // feedback instead of acting.
        if (center == null || !VehicleChargerAssembly.complete(center)) {
            return ChargerInteractionFeedback.incomplete(player);
        }
        BlockState centralState = center.getBlockState();
        // Passes the center's own state and position, so checks in the central interact apply to
        // the center rather than this part.
        return ((VehicleChargerBlock) centralState.getBlock()).interact(centralState,
                level, center.getBlockPos(), player, handledEmpty);
    }
}
