// Stand-in for Minecraft's Direction: the six block faces, in the host's order DOWN, UP, NORTH, SOUTH, WEST, EAST.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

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

    public int get3DDataValue() { return ordinal(); }
    public int get2DDataValue() { return data2d; }
    public AxisDirection getAxisDirection() { return axisDirection; }
    public Axis getAxis() { return axis; }
    public Direction getOpposite() { return values()[oppositeIndex]; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public Vec3i getUnitVec3i() { return normal; }
    public Vec3 getUnitVec3() { return new Vec3(normal.getX(), normal.getY(), normal.getZ()); }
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

    public Direction getClockWise(Axis around) {
        return switch (around) {
            case X -> this == WEST || this == EAST ? this : switch (this) {
                case NORTH -> DOWN; case DOWN -> SOUTH; case SOUTH -> UP; default -> NORTH; };
            case Y -> this == UP || this == DOWN ? this : getClockWise();
            case Z -> this == NORTH || this == SOUTH ? this : switch (this) {
                case EAST -> DOWN; case DOWN -> WEST; case WEST -> UP; default -> EAST; };
        };
    }

    public Direction getCounterClockWise(Axis around) { return getClockWise(around).getClockWise(around).getClockWise(around); }

    public static Direction from3DDataValue(int v) { return values()[Math.floorMod(v, 6)]; }
    public static Direction from2DDataValue(int v) { return BY_2D[Math.floorMod(v, 4)]; }
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }

    public static Direction byName(String name) {
        for (Direction d : values()) if (d.getName().equals(name)) return d;
        return null;
    }

    public static Direction get(AxisDirection dir, Axis axis) {
        for (Direction d : values()) if (d.axisDirection == dir && d.axis == axis) return d;
        throw new IllegalArgumentException("No such direction: " + dir + " " + axis);
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection dir) { return get(dir, axis); }

    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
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

    public static Direction getNearest(Vec3 v) { return getNearest(v.x, v.y, v.z); }
    public static Stream<Direction> stream() { return Arrays.stream(values()); }
    public static Direction getRandom(RandomSource random) { return values()[random.nextInt(6)]; }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X, Y, Z;

        public static final Axis[] VALUES = values();

        public String getName() { return name().toLowerCase(Locale.ROOT); }
        @Override public String getSerializedName() { return getName(); }
        public boolean isVertical() { return this == Y; }
        public boolean isHorizontal() { return this != Y; }
        public Plane getPlane() { return this == Y ? Plane.VERTICAL : Plane.HORIZONTAL; }
        public Direction getPositive() { return get(AxisDirection.POSITIVE, this); }
        public Direction getNegative() { return get(AxisDirection.NEGATIVE, this); }
        public Direction[] getDirections() { return new Direction[]{getPositive(), getNegative()}; }
        @Override public boolean test(Direction d) { return d != null && d.getAxis() == this; }

        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        public boolean choose(boolean x, boolean y, boolean z) { return this == X ? x : this == Y ? y : z; }

        public static Axis byName(String name) {
            for (Axis a : values()) if (a.getName().equals(name)) return a;
            return null;
        }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) { this.step = step; }

        public int getStep() { return step; }
        public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(new Direction[]{NORTH, EAST, SOUTH, WEST}, new Axis[]{Axis.X, Axis.Z}),
        VERTICAL(new Direction[]{UP, DOWN}, new Axis[]{Axis.Y});

        private final Direction[] faces;
        private final Axis[] axes;

        Plane(Direction[] faces, Axis[] axes) {
            this.faces = faces;
            this.axes = axes;
        }

        public Direction getRandomDirection(RandomSource random) { return faces[random.nextInt(faces.length)]; }
        public Axis getRandomAxis(RandomSource random) { return axes[random.nextInt(axes.length)]; }
        @Override public boolean test(Direction d) { return d != null && d.getAxis().getPlane() == this; }
        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
        public Stream<Direction> stream() { return Arrays.stream(faces); }
        public int length() { return faces.length; }
    }
}
