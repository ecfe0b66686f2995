// Stand-in for Minecraft's ComparatorBlock (compare mode only): passes on the analog output of the block behind it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public class ComparatorBlock extends Block {
    /** Points at the input side; the output leaves through the opposite side. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 2, 16);

    public ComparatorBlock(Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, POWERED); }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE; }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.getValue(FACING) == direction ? getOutputSignal(level, pos, state) : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return getSignal(state, level, pos, direction);
    }

    /** The analog output of the block behind (or behind a solid block behind), else the redstone signal from behind. */
    public int getOutputSignal(BlockGetter level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        BlockPos behind = pos.relative(facing);
        BlockState source = level.getBlockState(behind);
        if (!(level instanceof Level world)) return 0;
        // Side inputs are ignored here, while vanilla compare mode outputs 0 whenever a side input
        // is stronger than the rear signal.
        if (source.hasAnalogOutputSignal()) return source.getAnalogOutputSignal(world, behind, facing.getOpposite());
        int signal = world.getSignal(behind, facing);
        if (signal < 15 && source.isRedstoneConductor(level, behind)) {
            BlockPos further = behind.relative(facing);
            BlockState far = level.getBlockState(further);
            if (far.hasAnalogOutputSignal()) return far.getAnalogOutputSignal(world, further, facing.getOpposite());
        }
        return signal;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbourBlock,
            @Nullable Orientation orientation, boolean movedByPiston) {
        // Vanilla schedules a delayed tick and keeps the output in a block entity; this stub sets
        // POWERED at once and computes the output afresh on every signal query.
        boolean powered = getOutputSignal(level, pos, state) > 0;
        if (powered != state.getValue(POWERED)) level.setBlock(pos, state.setValue(POWERED, powered), UPDATE_CLIENTS);
        BlockPos front = pos.relative(state.getValue(FACING).getOpposite());
        level.neighborChanged(front, this, null);
        level.updateNeighborsAtExceptFromFacing(front, this, state.getValue(FACING), null);
    }
}
