/*
 * A cable block that stores one of three connection values for each of its six faces and picks its
 * outline from a precomputed table. A face connects when the neighbour is a PowerNodeBlock whose
 * physical port on the facing side equals this cable's tier. A horizontal solar neighbour gives
 * LOW, and any other match gives SOCKET. Placement recomputes all six faces, updateShape
 * recomputes only the face that changed, and rotate and mirror move the stored values between
 * faces. getShape reads the six values as a base-3 number and uses it as the index into a
 * 729-entry table, built once per tier by shapes with help from lowArm and slopedBox.
 */
package com.cynovio.powerworks.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Cable with a connection state for every direction and a hitbox precomputed for each combination. */
public final class ConnectedCableBlock extends PowerNodeBlock {
    /**
     * Cached array in Direction ordinal order: DOWN, UP, NORTH, SOUTH, WEST, EAST. That ordinal
     * picks each face's base-3 digit.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Place value of each face's digit, indexed by Direction ordinal; the six digits give 3^6 =
     * 729 combinations.
     */
    private static final int[] POWERS_OF_THREE = {1, 3, 9, 27, 81, 243};
    private static final EnumProperty<Connection> DOWN = EnumProperty.create("down", Connection.class);
    private static final EnumProperty<Connection> UP = EnumProperty.create("up", Connection.class);
    private static final EnumProperty<Connection> NORTH = EnumProperty.create("north", Connection.class);
    private static final EnumProperty<Connection> SOUTH = EnumProperty.create("south", Connection.class);
    private static final EnumProperty<Connection> WEST = EnumProperty.create("west", Connection.class);
    private static final EnumProperty<Connection> EAST = EnumProperty.create("east", Connection.class);
    /**
     * LV arms are 6 to 10 pixels across on a 6 to 10 core; HV arms are 5 to 11 across on a wider 4
     * to 12 core.
     */
    private static final VoxelShape[] LV_SHAPES = shapes(6.0, 10.0, 6.0, 10.0);
    private static final VoxelShape[] HV_SHAPES = shapes(5.0, 11.0, 4.0, 12.0);

    public ConnectedCableBlock(BlockBehaviour.Properties properties, PowerNodeBlock.Kind kind) {
        super(properties, kind);
        // Only the two cable kinds are accepted; getShape uses the LV table for CABLE and the HV
        // table for the other kind.
        if (kind != PowerNodeBlock.Kind.CABLE && kind != PowerNodeBlock.Kind.HV_CABLE)
            throw new IllegalArgumentException("Cable kind required");
        BlockState state = this.stateDefinition.any();
        // A new cable starts with every face set to NONE.
        for (Direction direction : DIRECTIONS) state = state.setValue(property(direction), Connection.NONE);
        this.registerDefaultState(state);
    }

    public enum Connection implements StringRepresentable {
        /**
         * The ordinals 0, 1 and 2 are the base-3 digits used by getShape and shapes, so reordering
         * the constants changes which shape each state gets.
         */
        NONE("false"),
        SOCKET("true"),
        LOW("low");

        private final String serializedName;
        Connection(String serializedName) { this.serializedName = serializedName; }
        @Override public String getSerializedName() { return this.serializedName; }
    }

    public static EnumProperty<Connection> property(Direction direction) {
        return switch (direction) {
            case DOWN -> DOWN;
            case UP -> UP;
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
        };
    }

    @Override protected void createBlockStateDefinition(
            StateDefinition.Builder<net.minecraft.world.level.block.Block, BlockState> builder) {
        for (Direction direction : DIRECTIONS) builder.add(property(direction));
    }

    private Connection connection(Direction direction, BlockState neighbour) {
        // A face stays NONE unless the neighbour is a power node that exposes, on the side facing
        // this cable, a port of this cable's tier.
        if (!(neighbour.getBlock() instanceof PowerNodeBlock node) ||
                node.physicalPort(neighbour, direction.getOpposite()) != this.tier()) return Connection.NONE;
        // LOW is only for horizontal solar neighbours; a solar neighbour above or below gets
        // SOCKET.
        return direction.getAxis().isHorizontal() && node.solar() ? Connection.LOW : Connection.SOCKET;
    }

    public BlockState refreshConnections(BlockState state, LevelReader level, BlockPos pos) {
        for (Direction direction : DIRECTIONS) {
            BlockPos neighbour = pos.relative(direction);
            // A neighbour in an unloaded chunk counts as NONE, and its state is not read.
            state = state.setValue(property(direction), level.hasChunkAt(neighbour) ? connection(direction,
                    level.getBlockState(neighbour)) : Connection.NONE);
        }
        return state;
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        return this.refreshConnections(this.defaultBlockState(), context.getLevel(), context.getClickedPos());
    }

    @Override protected BlockState updateShape(BlockState state, LevelReader level,
            ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighbourPos,
            BlockState neighbour, RandomSource random) {
        // Only the face toward the changed neighbour is recomputed; the other five keep their
        // values.
        return state.setValue(property(direction), connection(direction, neighbour));
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        BlockState result = state;
        for (Direction direction : DIRECTIONS)
            result = result.setValue(property(rotation.rotate(direction)), state.getValue(property(direction)));
        return result;
    }

    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState result = state;
        for (Direction direction : DIRECTIONS)
            result = result.setValue(property(mirror.mirror(direction)), state.getValue(property(direction)));
        return result;
    }

    @Override protected VoxelShape getShape(
            BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Each face adds ordinal times its place value: NORTH SOCKET gives 1 × 9 and EAST LOW
        // gives 2 × 243, so the index is 495.
        int index = 0;
        for (Direction direction : DIRECTIONS) index += state.getValue(property(direction)).ordinal() *
                POWERS_OF_THREE[direction.ordinal()];
        return (this.kind() == PowerNodeBlock.Kind.CABLE ? LV_SHAPES : HV_SHAPES)[index];
    }

    /** Builds one shape per base-3 encoding of the six connection states. */
    private static VoxelShape[] shapes(double low, double high, double coreLow, double coreHigh) {
        // One entry for each of the 3^6 combinations of face states.
        VoxelShape[] result = new VoxelShape[729];
        VoxelShape core = Block.box(coreLow, coreLow, coreLow, coreHigh, coreHigh, coreHigh);
        VoxelShape[][] arms = new VoxelShape[6][3];
        for (Direction direction : DIRECTIONS) {
            int side = direction.ordinal();
            // Digit 0 adds no arm, digit 1 a straight arm from the block edge to the core face,
            // and digit 2 the angled arm on horizontal faces or the straight arm on vertical ones.
            arms[side][0] = Shapes.empty();
            arms[side][1] = switch (direction) {
                case DOWN -> Block.box(low, 0.0, low, high, coreLow, high);
                case UP -> Block.box(low, coreHigh, low, high, 16.0, high);
                case NORTH -> Block.box(low, low, 0.0, high, high, coreLow);
                case SOUTH -> Block.box(low, low, coreHigh, high, high, 16.0);
                case WEST -> Block.box(0.0, low, low, coreLow, high, high);
                case EAST -> Block.box(coreHigh, low, low, 16.0, high, high);
            };
            arms[side][2] = direction.getAxis().isHorizontal()
                    ? lowArm(low, high, coreLow, direction) : arms[side][1];
        }
        for (int index = 0; index < result.length; index++) {
            // Each vertical LOW digit is lowered by its place value, turning it into SOCKET. That
            // entry has a smaller index and is already built, so index 2 (DOWN LOW) reuses index 1
            // (DOWN SOCKET).
            int normalized = index;
            // Vertical LOW connections share the shape of the matching SOCKET connection.
            for (Direction direction : DIRECTIONS) {
                int place = POWERS_OF_THREE[direction.ordinal()];
                if (direction.getAxis().isVertical() && index / place % 3 == 2) normalized -= place;
            }
            if (normalized < index) {
                result[index] = result[normalized];
                continue;
            }
            VoxelShape shape = core;
            for (Direction direction : DIRECTIONS) {
                int side = direction.ordinal();
                // Extracts this face's digit; for index 495 and EAST, 495 / 243 % 3 = 2.
                int connection = index / POWERS_OF_THREE[side] % 3;
                if (connection != 0) shape = Shapes.or(shape, arms[side][connection]);
            }
            // optimize merges the core and arm boxes into a simpler shape before it is stored.
            result[index] = shape.optimize();
        }
        return result;
    }

    private static VoxelShape lowArm(double low, double high, double coreLow, Direction direction) {
        // The wire and collar turn about a point one pixel above the core's lower face, at the
        // core's near face.
        double pivotY = coreLow + 1.0;
        // Terminal plate at the floor against the block edge, 2 pixels tall and 1.75 deep,
        // narrower than the arm by 0.375 on each side; coordinates are in the north-facing model.
        VoxelShape terminal = horizontalBox(low + 0.375, 0.0, 0.0,
                high - 0.375, 2.0, 1.75, direction);
        // The wire is 2 pixels thick and (coreLow - 1) × √2 long, so after the 45-degree turn the
        // far end of its centre line lands at y 2, z 1, on top of the terminal.
        VoxelShape wire = slopedBox(low + 0.5, high - 0.5, pivotY - 1.0, pivotY + 1.0,
                coreLow - (coreLow - 1.0) * Math.sqrt(2.0), coreLow, pivotY, coreLow, direction);
        // Short collar one pixel long, slightly wider than the wire, sitting half a pixel in front
        // of the core face once rotated the same way.
        VoxelShape collar = slopedBox(low + 0.25, high - 0.25, pivotY - 1.25, pivotY + 1.25,
                coreLow - 1.5, coreLow - 0.5, pivotY, coreLow, direction);
        return Shapes.or(terminal, wire, collar).optimize();
    }

    /** Rotates a rectangle by 45 degrees about the given pivot and approximates the rotated outline
     * with horizontal slices half a pixel deep. */
    private static VoxelShape slopedBox(double x1, double x2, double y1, double y2,
            double z1, double z2, double pivotY, double pivotZ, Direction direction) {
        // The rectangle's corners as (y, z) pairs, in order around the outline.
        double[][] polygon = {{y1, z1}, {y2, z1}, {y2, z2}, {y1, z2}};
        double cosine = Math.sqrt(0.5), minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (double[] point : polygon) {
            double y = point[0] - pivotY, z = point[1] - pivotZ;
            // A 45-degree rotation, where cosine and sine both equal √0.5: y' = pivot + c(y + z)
            // and z' = pivot + c(z - y).
            point[0] = pivotY + cosine * (y + z);
            point[1] = pivotZ + cosine * (z - y);
            minZ = Math.min(minZ, point[1]);
            maxZ = Math.max(maxZ, point[1]);
        }
        VoxelShape result = Shapes.empty();
        // Slices are numbered in half pixels from floor(minZ × 2) up to ceil(maxZ × 2), and each
        // slice is clamped to the range minZ to maxZ.
        for (int slice = (int) Math.floor(minZ * 2.0); slice < Math.ceil(maxZ * 2.0); slice++) {
            double fromZ = Math.max(minZ, slice / 2.0), toZ = Math.min(maxZ, (slice + 1) / 2.0);
            double fromY = Double.POSITIVE_INFINITY, toY = Double.NEGATIVE_INFINITY;
            for (int index = 0; index < polygon.length; index++) {
                double[] first = polygon[index], second = polygon[(index + 1) % polygon.length];
                // The y range of a slice combines the corners that fall inside it with the points
                // where the edges cross its two bounds; for the rotated convex rectangle this
                // gives the whole outline there.
                if (first[1] >= fromZ && first[1] <= toZ) {
                    fromY = Math.min(fromY, first[0]);
                    toY = Math.max(toY, first[0]);
                }
                for (int edge = 0; edge < 2; edge++) {
                    double z = edge == 0 ? fromZ : toZ;
                    // Edges parallel to the slice bounds are skipped, which also prevents dividing
                    // by zero in the interpolation; so are edges that do not reach the bound.
                    if (first[1] == second[1] || z < Math.min(first[1], second[1]) ||
                            z > Math.max(first[1], second[1])) continue;
                    double y = first[0] + (z - first[1]) * (second[0] - first[0]) / (second[1] - first[1]);
                    fromY = Math.min(fromY, y);
                    toY = Math.max(toY, y);
                }
            }
            // Empty slices are dropped; each remaining slice becomes a box spanning x1 to x2,
            // turned to face the requested direction.
            if (fromY < toY && fromZ < toZ)
                result = Shapes.or(result, horizontalBox(x1, fromY, fromZ, x2, toY, toZ, direction));
        }
        return result;
    }

    /** Local coordinates are the compass-north model. */
    private static VoxelShape horizontalBox(double x1, double y1, double z1, double x2, double y2, double z2,
            Direction direction) {
        // SOUTH turns the north model 180 degrees about the block centre, while WEST and EAST swap
        // x with z; for example, a NORTH terminal at z 0 to 1.75 becomes z 14.25 to 16 for SOUTH.
        return switch (direction) {
            case NORTH -> Block.box(x1, y1, z1, x2, y2, z2);
            case SOUTH -> Block.box(16.0 - x2, y1, 16.0 - z2, 16.0 - x1, y2, 16.0 - z1);
            case WEST -> Block.box(z1, y1, 16.0 - x2, z2, y2, 16.0 - x1);
            case EAST -> Block.box(16.0 - z2, y1, x1, 16.0 - z1, y2, x2);
            // Vertical directions throw; shapes only builds angled arms for horizontal faces.
            default -> throw new IllegalArgumentException("Low sockets must be horizontal");
        };
    }
}
