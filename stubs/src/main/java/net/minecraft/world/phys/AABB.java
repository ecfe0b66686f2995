// Stand-in for Minecraft's AABB: an axis-aligned box with the host's arithmetic and ray clipping.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    private static final double EPSILON = 1.0E-7;

    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) { this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1); }
    public AABB(Vec3 a, Vec3 b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }

    public double min(Direction.Axis axis) { return axis.choose(minX, minY, minZ); }
    public double max(Direction.Axis axis) { return axis.choose(maxX, maxY, maxZ); }

    public AABB inflate(double dx, double dy, double dz) { return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz); }
    public AABB inflate(double d) { return inflate(d, d, d); }

    public AABB minmax(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    public AABB move(double dx, double dy, double dz) { return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz); }
    public AABB move(BlockPos p) { return move(p.getX(), p.getY(), p.getZ()); }

    public boolean intersects(AABB o) { return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    public boolean contains(Vec3 v) { return contains(v.x, v.y, v.z); }
    public boolean contains(double x, double y, double z) { return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ; }
    public double getXsize() { return maxX - minX; }
    public double getYsize() { return maxY - minY; }
    public double getZsize() { return maxZ - minZ; }
    public Vec3 getCenter() { return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }

    public double distanceToSqr(Vec3 v) {
        double dx = Math.max(Math.max(minX - v.x, v.x - maxX), 0);
        double dy = Math.max(Math.max(minY - v.y, v.y - maxY), 0);
        double dz = Math.max(Math.max(minZ - v.z, v.z - maxZ), 0);
        return dx * dx + dy * dy + dz * dz;
    }

    /** The first hit of the segment on any of the boxes (relative to pos), or null. */
    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        Hit best = null;
        for (AABB box : boxes) {
            Hit h = box.move(pos).hit(from, to);
            if (h != null && (best == null || h.t < best.t)) best = h;
        }
        return best == null ? null : new BlockHitResult(best.point, best.face, pos, false);
    }

    private record Hit(double t, Vec3 point, Direction face) {}

    private Hit hit(Vec3 from, Vec3 to) {
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        double tEnter = 0.0, tExit = 1.0;
        Direction face = null;
        double[][] slabs = {{minX, maxX, from.x, dx}, {minY, maxY, from.y, dy}, {minZ, maxZ, from.z, dz}};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
        for (int a = 0; a < 3; a++) {
            double lo = slabs[a][0], hi = slabs[a][1], start = slabs[a][2], d = slabs[a][3];
            if (Math.abs(d) < EPSILON) {
                if (start < lo || start > hi) return null;
                continue;
            }
            double t1 = (lo - start) / d, t2 = (hi - start) / d;
            Direction f = d > 0 ? faces[a][0] : faces[a][1];
            double near = Math.min(t1, t2), far = Math.max(t1, t2);
            if (near > tEnter) {
                tEnter = near;
                face = f;
            }
            tExit = Math.min(tExit, far);
            // Crossing points are tested here with no margin. Minecraft's clipping accepts a
            // crossing that lies up to 1.0E-7 outside a face's edges, so a segment that only
            // grazes a box edge can hit there but miss in this stub.
            if (tEnter > tExit) return null;
        }
        if (face == null) return null;
        return new Hit(tEnter, new Vec3(from.x + dx * tEnter, from.y + dy * tEnter, from.z + dz * tEnter), face);
    }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof AABB b && Double.compare(b.minX, minX) == 0 && Double.compare(b.minY, minY) == 0
                && Double.compare(b.minZ, minZ) == 0 && Double.compare(b.maxX, maxX) == 0 && Double.compare(b.maxY, maxY) == 0
                && Double.compare(b.maxZ, maxZ) == 0);
    }

    @Override public int hashCode() { return java.util.Arrays.hashCode(new double[]{minX, minY, minZ, maxX, maxY, maxZ}); }

    @Override public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
