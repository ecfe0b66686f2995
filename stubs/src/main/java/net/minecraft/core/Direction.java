// Stand-in for Minecraft's Direction: the six block faces, in the host's order DOWN, UP, NORTH, SOUTH, WEST, EAST.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(1, -1, Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0),
    UP(0, -1, Axis.Y, AxisDirection.POSITIVE, 0, 1, 0),
    NORTH(3, 2, Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1),
    SOUTH(2, 0, Axis.Z, AxisDirection.POSITIVE, 0, 0, 1),
    WEST(5, 1, Axis.X, AxisDirection.NEGATIVE, -1, 0, 0),
    EAST(4, 3, Axis.X, AxisDirection.POSITIVE, 1, 0, 0);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int oppositeIndex;
    private final int data2d;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final Vec3i normal;

    Direction(int oppositeIndex, int data2d, Axis axis, AxisDirection axisDirection, int sx, int sy, int sz) {
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.normal = new Vec3i(sx, sy, sz);
    }

    public AxisDirection getAxisDirection() { return axisDirection; }
    public Axis getAxis() { return axis; }
    public Direction getOpposite() { return values()[oppositeIndex]; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    @Override public String getSerializedName() { return getName(); }
    public float toYRot() { return (data2d & 3) * 90; }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    /**
     * This stub wraps negative values with floorMod, so -1 gives EAST. Minecraft takes the
     * absolute value of the remainder, so -1 gives WEST there.
     */
    public static Direction from2DDataValue(int v) { return BY_2D[Math.floorMod(v, 4)]; }
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }

    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        // Because this stub starts from negative infinity, a zero vector returns DOWN, the first
        // face tried. Minecraft starts from the smallest positive float, so it returns NORTH for a
        // zero vector.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X, Y, Z;

        public static final Axis[] VALUES = values();

        public String getName() { return name().toLowerCase(Locale.ROOT); }
        @Override public String getSerializedName() { return getName(); }
        public boolean isVertical() { return this == Y; }
        public boolean isHorizontal() { return this != Y; }
        public Plane getPlane() { return this == Y ? Plane.VERTICAL : Plane.HORIZONTAL; }
        @Override public boolean test(Direction d) { return d != null && d.getAxis() == this; }

        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
    }

    public enum AxisDirection {
        POSITIVE, NEGATIVE
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) { this.faces = faces; }

        @Override public boolean test(Direction d) { return d != null && d.getAxis().getPlane() == this; }
        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    }
}
