/*
 * Defines a solar rack block that faces one horizontal direction and links sideways with
 * neighbouring racks of the same block and facing, storing each link in a LEFT or RIGHT flag. The
 * flags are set on placement through refreshConnections and kept current by updateShape when a
 * side neighbour changes. Rotation turns only the facing, while mirroring also swaps the two
 * flags. The outline is one of four shapes built once at class load from a north-facing model
 * turned in quarter steps.
 */
package com.cynovio.powerworks.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SolarPanelRackBlock extends PowerNodeBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The sides are relative to the facing: LEFT is the counter-clockwise neighbour, so the flags
     * keep their meaning whenever the facing changes.
     */
    public static final BooleanProperty LEFT = BooleanProperty.create("left");
    public static final BooleanProperty RIGHT = BooleanProperty.create("right");
    /**
     * Each shape is the north model turned a number of quarter turns, so shape(1) carries the
     * north edge to the east edge.
     */
    private static final VoxelShape NORTH_SHAPE = shape(0);
    private static final VoxelShape EAST_SHAPE = shape(1);
    private static final VoxelShape SOUTH_SHAPE = shape(2);
    private static final VoxelShape WEST_SHAPE = shape(3);

    public SolarPanelRackBlock(Properties properties) {
        super(properties, Kind.SOLAR_RACK);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LEFT, false)
                .setValue(RIGHT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LEFT, RIGHT);
    }

    /**
     * A link exists only sideways across the facing axis, to the same block with the same facing.
     * For example, a north-facing rack links west or east but never north, south, up or down.
     */
    @Override
    public boolean connects(BlockState own, Direction direction, BlockState neighbour) {
        Direction facing = own.getValue(FACING);
        return direction.getAxis().isHorizontal()
                && direction.getAxis() != facing.getAxis()
                && neighbour.is(this)
                && neighbour.getValue(FACING) == facing;
    }

    /**
     * Recomputes both flags from the current world. It is used when the block is placed, where no
     * neighbour update has yet set the flags.
     */
    @Override
    public BlockState refreshConnections(BlockState state, LevelReader level, BlockPos position) {
        // For a rack facing north, left is west and right is east.
        Direction left = state.getValue(FACING).getCounterClockWise();
        Direction right = left.getOpposite();
        BlockPos leftPosition = position.relative(left);
        BlockPos rightPosition = position.relative(right);
        // A side whose chunk is not loaded counts as unlinked, so the check never reads into
        // unloaded terrain.
        return state.setValue(LEFT, level.hasChunkAt(leftPosition) && connects(state, left, level.getBlockState(leftPosition)))
                .setValue(RIGHT, level.hasChunkAt(rightPosition) && connects(state, right, level.getBlockState(rightPosition)));
    }

    /**
     * The rack faces the player's horizontal look direction, and its links are found at once
     * against the existing neighbours.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return refreshConnections(defaultBlockState().setValue(FACING, context.getHorizontalDirection()),
                context.getLevel(), context.getClickedPos());
    }

    /**
     * Only a change on the left or right side can alter a flag, and each side updates only its own
     * flag. Changes in any other direction return the state unchanged.
     */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos position,
            Direction direction, BlockPos neighbourPosition, BlockState neighbour, RandomSource random) {
        Direction left = state.getValue(FACING).getCounterClockWise();
        if (direction == left) {
            return state.setValue(LEFT, connects(state, direction, neighbour));
        }
        if (direction == left.getOpposite()) {
            return state.setValue(RIGHT, connects(state, direction, neighbour));
        }
        return state;
    }

    /**
     * The flags need no change because they are stored relative to the facing, which turns with
     * the block.
     */
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    /**
     * A mirror reverses handedness, so the old right neighbour becomes the left one. For that
     * reason the flags swap along with the mirrored facing.
     */
    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) {
            return state;
        }
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)))
                .setValue(LEFT, state.getValue(RIGHT))
                .setValue(RIGHT, state.getValue(LEFT));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position,
            CollisionContext context) {
        // FACING holds only horizontal values, so the default branch is reached only by NORTH.
        return switch (state.getValue(FACING)) {
            case EAST -> EAST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    /**
     * Builds the panel, two legs and the wiring as a union of boxes in 0 to 16 pixel units. Every
     * box except the two wiring strips is first turned by the given number of quarter turns.
     */
    private static VoxelShape shape(int turns) {
        VoxelShape result = Shapes.empty();
        // The panel is eight 2-pixel strips stepped up along z, with each edge rising 0.414214 per
        // pixel. The strip at z=0 spans y 0.75 to about 2.98, and the strip at z=14 spans y about
        // 6.55 to 8.78.
        for (int z = 0; z < 16; z += 2) {
            result = Shapes.or(result, rotatedBox(0.0, 0.75 + z * 0.414214,
                    z, 16.0, 2.15 + (z + 2) * 0.414214, z + 2, turns));
        }
        // There are two legs, at x 1 to 4 and x 12 to 15. Each has a flat base, a short post near
        // z=3 and a taller post near z=12.
        for (int x : new int[]{1, 12}) {
            result = Shapes.or(result, rotatedBox(x, 0.0, 1.0, x + 3, 0.75, 15.0, turns));
            result = Shapes.or(result, rotatedBox(x + 1, 0.75, 3.0, x + 2, 2.0, 4.0, turns));
            result = Shapes.or(result, rotatedBox(x + 1, 0.75, 12.0, x + 2, 6.25, 13.0, turns));
        }
        // This bar joins the two tall posts at z 12 to 13.
        result = Shapes.or(result, rotatedBox(3.0, 0.75, 12.0, 13.0, 1.5, 13.0, turns));
        // The wiring deliberately spans both possible rack axes rather than
        // changing shape depending on which neighbouring rack also exists.
        result = Shapes.or(result, Block.box(0.0, 0.0, 7.0, 16.0, 2.0, 9.0));
        result = Shapes.or(result, Block.box(7.0, 0.0, 0.0, 9.0, 2.0, 16.0));
        // The junction box sits above the crossing of the wiring strips, at the block's centre.
        result = Shapes.or(result, rotatedBox(7.0, 2.0, 7.0, 9.0, 4.5, 9.125, turns));
        return result;
    }

    /**
     * Each turn maps a point (x, z) to (16 - z, x), and the box bounds are rebuilt so that min
     * stays below max. For example, x 1..4 and z 1..15 after one turn become x 1..15 and z 1..4.
     * The y bounds never change.
     */
    private static VoxelShape rotatedBox(double x1, double y1, double z1, double x2, double y2,
            double z2, int turns) {
        double minX = x1;
        double minZ = z1;
        double maxX = x2;
        double maxZ = z2;
        for (int turn = 0; turn < turns; turn++) {
            double nextMinX = 16.0 - maxZ;
            double nextMaxX = 16.0 - minZ;
            minZ = minX;
            maxZ = maxX;
            minX = nextMinX;
            maxX = nextMaxX;
        }
        return Block.box(minX, y1, minZ, maxX, y2, maxZ);
    }
}
