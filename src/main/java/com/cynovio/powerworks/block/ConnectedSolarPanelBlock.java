/*
 * A solar panel block with four boolean edge properties, each true when the horizontal neighbour
 * on that side is this same block. Placement fills all four through refreshConnections.
 * updateShape reevaluates only the edge that faces the changed neighbour and ignores vertical
 * updates. Other blocks do not affect these properties.
 */
package com.cynovio.powerworks.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Orientation-free panel that connects to horizontal neighbours of the same block. */
public class ConnectedSolarPanelBlock extends PowerNodeBlock {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;

    public ConnectedSolarPanelBlock(BlockBehaviour.Properties properties) {
        super(properties, Kind.SOLAR);
        // A new panel starts with every edge false until placement recomputes them.
        this.registerDefaultState(this.stateDefinition.any().setValue(NORTH, false).setValue(EAST, false)
                .setValue(SOUTH, false).setValue(WEST, false));
    }

    @Override protected void createBlockStateDefinition(
            StateDefinition.Builder<net.minecraft.world.level.block.Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST);
    }

    public boolean connects(BlockState own, Direction direction, BlockState neighbour) {
        // Only a neighbour of this exact block connects; the own state passed in does not affect
        // the result.
        return direction.getAxis().isHorizontal() && neighbour.is(this);
    }

    public BlockState refreshConnections(BlockState state, LevelReader level, BlockPos pos) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos neighbour = pos.relative(direction);
            // A neighbour in an unloaded chunk counts as unconnected, and its state is not read.
            boolean connected = level.hasChunkAt(neighbour)
                    && this.connects(state, direction, level.getBlockState(neighbour));
            state = state.setValue(property(direction), connected);
        }
        return state;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return this.refreshConnections(this.defaultBlockState(), context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level,
                                     ScheduledTickAccess scheduledTickAccess, BlockPos pos,
                                     Direction direction, BlockPos neighbourPos,
                                     BlockState neighbour, RandomSource random) {
        // The axis test must come first, because property throws for UP and DOWN; vertical changes
        // return the state unchanged.
        return direction.getAxis().isHorizontal()
                ? state.setValue(property(direction), this.connects(state, direction, neighbour)) : state;
    }

    private static BooleanProperty property(Direction direction) {
        return switch (direction) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            // Only the four horizontal edges have a property, so any other direction is rejected.
            default -> throw new IllegalArgumentException("Horizontal panel edge required");
        };
    }
}
