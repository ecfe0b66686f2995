// Stand-in for Minecraft's VoxelShape: a union of boxes (block-local units); empty means no boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }

    /**
     * Returns the stored unmodifiable list, so adding to it throws, unlike Minecraft, which builds
     * a new mutable list on each call.
     */
    public List<AABB> toAabbs() { return boxes; }

    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.get(0);
        for (AABB b : boxes) out = out.minmax(b);
        return out;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        if (isEmpty()) return this;
        List<AABB> out = new ArrayList<>(boxes.size());
        for (AABB b : boxes) out.add(b.move(dx, dy, dz));
        return new VoxelShape(out);
    }

    public VoxelShape move(Vec3i v) { return move(v.getX(), v.getY(), v.getZ()); }

    /** The same space as a merged, non-overlapping set of boxes. */
    public VoxelShape optimize() { return Shapes.join(this, Shapes.empty(), BooleanOp.OR); }

    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty()) return null;
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() < 1.0E-7) return null;
        Vec3 probe = from.add(delta.scale(0.001));
        for (AABB b : boxes) {
            if (b.move(pos).contains(probe)) {
                return new BlockHitResult(probe, Direction.getNearest(delta.x, delta.y, delta.z).getOpposite(), pos, true);
            }
        }
        return AABB.clip(boxes, from, to, pos);
    }

    /**
     * Compares the box lists, unlike Minecraft's VoxelShape, which keeps Object identity equality.
     */
    @Override public boolean equals(Object o) { return o instanceof VoxelShape s && boxes.equals(s.boxes); }
    @Override public int hashCode() { return boxes.hashCode(); }
    @Override public String toString() { return "VoxelShape" + boxes; }
}
