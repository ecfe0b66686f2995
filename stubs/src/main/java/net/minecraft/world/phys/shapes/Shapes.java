// Stand-in for Minecraft's Shapes: shape factories and boolean combination of box unions.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(x1, y1, z1, x2, y2, z2);
    }

    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7) return EMPTY;
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape create(AABB box) { return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ); }

    /**
     * Concatenates the box lists, so overlapping boxes stay separate and toAabbs returns both,
     * unlike Minecraft, whose or joins the shapes with BooleanOp.OR and merges them.
     */
    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        List<AABB> out = new ArrayList<>(a.boxes);
        out.addAll(b.boxes);
        return new VoxelShape(out);
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        VoxelShape out = first;
        for (VoxelShape s : others) out = or(out, s);
        return out;
    }

    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(false, false)) throw new IllegalArgumentException();
        Grid grid = new Grid(a, b);
        boolean[] cells = new boolean[grid.nx * grid.ny * grid.nz];
        for (int i = 0; i < grid.nx; i++)
            for (int j = 0; j < grid.ny; j++)
                for (int k = 0; k < grid.nz; k++) cells[grid.index(i, j, k)] = grid.eval(a, b, op, i, j, k);
        return new VoxelShape(grid.merge(cells));
    }

    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(false, false)) throw new IllegalArgumentException();
        if (op == BooleanOp.AND) {
            for (AABB x : a.boxes) for (AABB y : b.boxes) if (x.intersects(y)) return true;
            return false;
        }
        Grid grid = new Grid(a, b);
        for (int i = 0; i < grid.nx; i++)
            for (int j = 0; j < grid.ny; j++)
                for (int k = 0; k < grid.nz; k++) if (grid.eval(a, b, op, i, j, k)) return true;
        return false;
    }

    /** Cells between every box boundary of both shapes; each cell is wholly in or out of each shape. */
    private static final class Grid {
        final double[] xs, ys, zs;
        final int nx, ny, nz;

        Grid(VoxelShape a, VoxelShape b) {
            TreeSet<Double> x = new TreeSet<>(), y = new TreeSet<>(), z = new TreeSet<>();
            for (VoxelShape s : List.of(a, b)) for (AABB box : s.boxes) {
                x.add(box.minX); x.add(box.maxX); y.add(box.minY); y.add(box.maxY); z.add(box.minZ); z.add(box.maxZ);
            }
            xs = x.stream().mapToDouble(Double::doubleValue).toArray();
            ys = y.stream().mapToDouble(Double::doubleValue).toArray();
            zs = z.stream().mapToDouble(Double::doubleValue).toArray();
            nx = Math.max(0, xs.length - 1);
            ny = Math.max(0, ys.length - 1);
            nz = Math.max(0, zs.length - 1);
        }

        int index(int i, int j, int k) { return (i * ny + j) * nz + k; }

        boolean eval(VoxelShape a, VoxelShape b, BooleanOp op, int i, int j, int k) {
            double cx = (xs[i] + xs[i + 1]) / 2, cy = (ys[j] + ys[j + 1]) / 2, cz = (zs[k] + zs[k + 1]) / 2;
            return op.apply(inside(a, cx, cy, cz), inside(b, cx, cy, cz));
        }

        static boolean inside(VoxelShape s, double x, double y, double z) {
            for (AABB box : s.boxes) if (box.contains(x, y, z)) return true;
            return false;
        }

        /** Greedy merge of filled cells into boxes: along z, then y, then x. */
        List<AABB> merge(boolean[] cells) {
            boolean[] used = new boolean[cells.length];
            List<AABB> out = new ArrayList<>();
            for (int i = 0; i < nx; i++)
                for (int j = 0; j < ny; j++)
                    for (int k = 0; k < nz; k++) {
                        if (!cells[index(i, j, k)] || used[index(i, j, k)]) continue;
                        int k2 = k;
                        while (k2 + 1 < nz && cells[index(i, j, k2 + 1)] && !used[index(i, j, k2 + 1)]) k2++;
                        int j2 = j;
                        while (j2 + 1 < ny && rowFree(cells, used, i, j2 + 1, k, k2)) j2++;
                        int i2 = i;
                        while (i2 + 1 < nx && slabFree(cells, used, i2 + 1, j, j2, k, k2)) i2++;
                        for (int a = i; a <= i2; a++)
                            for (int b = j; b <= j2; b++)
                                for (int c = k; c <= k2; c++) used[index(a, b, c)] = true;
                        out.add(new AABB(xs[i], ys[j], zs[k], xs[i2 + 1], ys[j2 + 1], zs[k2 + 1]));
                    }
            return out;
        }

        private boolean rowFree(boolean[] cells, boolean[] used, int i, int j, int k, int k2) {
            for (int c = k; c <= k2; c++) if (!cells[index(i, j, c)] || used[index(i, j, c)]) return false;
            return true;
        }

        private boolean slabFree(boolean[] cells, boolean[] used, int i, int j, int j2, int k, int k2) {
            for (int b = j; b <= j2; b++) if (!rowFree(cells, used, i, b, k, k2)) return false;
            return true;
        }
    }
}
