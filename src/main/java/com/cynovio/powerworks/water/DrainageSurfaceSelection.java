/*
 * Classifies the box between two corner points as a drainable pool. Every cell read goes through a
 * counting wrapper, so each preview also reports how many reads it made. inspect checks the
 * horizontal footprint, the vertical span and both endpoints, which must be water with no water
 * above. It then scans each column downward from the higher endpoint, collecting Column records
 * and counts of water and waterlogged cells. It returns the first failing status, or VALID with
 * bounds from the lowest water found up to the top. Any failure after the endpoint checks also
 * returns the columns and counts gathered so far.
 */
package com.cynovio.powerworks.water;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Preview classifier for a drainage surface selection, capped at a 16x16 footprint and 16 blocks of depth. */
public final class DrainageSurfaceSelection {
    /**
     * Equals the most reads inspect can make: 4 endpoint reads (cell and cell above, for each of
     * two endpoints), plus 16 by 16 columns at 17 reads each, which is 4 + 4352.
     */
    public static final int MAX_OBSERVATIONS = 4356;

    public enum Status {
        VALID, ENDPOINT_NOT_WATER, TOO_WIDE, TOO_DEEP, UNLOADED, INTAKE_OUTSIDE
    }

    /**
     * surfaceY and bottomY are the highest and lowest water y of the first water run found going
     * down, and stay 0 when the column is dry. waterlogged is set if that run holds any
     * waterlogged cell.
     */
    public record Column(int x, int z, boolean wet, int surfaceY, int bottomY, boolean waterlogged) {}

    public record Preview(
            Status status, BoundedDrainageJob.Bounds bounds, List<Column> columns,
            int waterCells, int protectedCells, int observations) {
        public Preview {
            Objects.requireNonNull(status);
            // List.copyOf stores an unmodifiable copy and rejects null elements.
            columns = List.copyOf(columns);
        }

        public boolean valid() { return status == Status.VALID; }
    }

    private DrainageSurfaceSelection() {}

    /**
     * Waterlogged blocks count as water for selection but are tallied separately as protected.
     */
    private static boolean water(BoundedDrainageJob.Cell cell) {
        return cell == BoundedDrainageJob.Cell.SOURCE
                || cell == BoundedDrainageJob.Cell.FLOWING
                || cell == BoundedDrainageJob.Cell.WATERLOGGED;
    }

    /**
     * Counts every read, including the one that returns UNLOADED, and turns a null cell from the
     * view into an exception.
     */
    private static final class Reads {
        final BoundedDrainageJob.View view;
        int count;

        Reads(BoundedDrainageJob.View view) { this.view = Objects.requireNonNull(view); }

        BoundedDrainageJob.Cell cell(BoundedDrainageJob.Point point) {
            count++;
            return Objects.requireNonNull(view.cell(point));
        }
    }

    private static Preview result(
            Status status, BoundedDrainageJob.Bounds bounds, List<Column> columns,
            int waterCells, int protectedWaterCells, Reads reads) {
        return new Preview(status, bounds, columns, waterCells, protectedWaterCells, reads.count);
    }

    public static Preview inspect(
            BoundedDrainageJob.Point first, BoundedDrainageJob.Point second,
            BoundedDrainageJob.Point intake, BoundedDrainageJob.View view) {
        Objects.requireNonNull(first); Objects.requireNonNull(second); Objects.requireNonNull(intake);
        Reads reads = new Reads(view);
        List<Column> columns = new ArrayList<>();
        // Long arithmetic keeps the span from overflowing when corners lie near opposite int
        // limits.
        long width = (long) Math.abs((long) first.x() - second.x()) + 1L;
        long depth = (long) Math.abs((long) first.z() - second.z()) + 1L;
        int top = Math.max(first.y(), second.y());
        // A span of 16 passes: x 0 and 15 gives 16, while x 0 and 16 gives 17 and is TOO_WIDE.
        if (width > 16L
                || depth > 16L) {
            // Early failures report no bounds, no columns and a read count of 0.
            return result(Status.TOO_WIDE, null, columns, 0, 0, reads);
        }
        // The vertical difference must stay under 16, so y 64 and 79 pass and 64 and 80 fail. The
        // limit checks also keep the endpoint-above read (y + 1) and the scan's floor (top - 16)
        // inside int range.
        if ((long) top - Math.min(first.y(), second.y()) >= 16L
                || top == Integer.MAX_VALUE || top - 16L < Integer.MIN_VALUE) {
            return result(Status.TOO_DEEP, null, columns, 0, 0, reads);
        }
        // Checks the first endpoint fully before the second, so the first failure found decides
        // the status.
        for (BoundedDrainageJob.Point endpoint : List.of(first, second)) {
            var cell = reads.cell(endpoint);
            var above = reads.cell(new BoundedDrainageJob.Point(
                    endpoint.x(), endpoint.y() + 1, endpoint.z()));
            if (cell == BoundedDrainageJob.Cell.UNLOADED || above == BoundedDrainageJob.Cell.UNLOADED) {
                return result(Status.UNLOADED, null, columns, 0, 0, reads);
            }
            if (!water(cell) || water(above)) {
                return result(Status.ENDPOINT_NOT_WATER, null, columns, 0, 0, reads);
            }
        }
        int minX = Math.min(first.x(), second.x());
        int minZ = Math.min(first.z(), second.z());
        // bottom starts at top and drops to the lowest water y seen in any column.
        int bottom = top, water = 0, protectedWater = 0;
        for (int offsetZ = 0; offsetZ < depth; offsetZ++) {
            for (int offsetX = 0; offsetX < width; offsetX++) {
                int x = minX + offsetX, z = minZ + offsetZ;
                int topWater = 0, bottomWater = 0;
                boolean column = false, locked = false;
                // Reads 17 cells per column, from top down to top - 15, plus one cell at top - 16
                // as the depth check.
                for (int y = top; y >= top - 16; y--) {
                    var cell = reads.cell(new BoundedDrainageJob.Point(x, y, z));
                    if (cell == BoundedDrainageJob.Cell.UNLOADED) {
                        return result(Status.UNLOADED, null, columns, water, protectedWater, reads);
                    }
                    boolean selected = water(cell);
                    // The cell just below the depth limit must not be water, otherwise the pool is too deep.
                    if (y == top - 16) {
                        // This check is only reached when the scan did not break earlier, for
                        // example when water fills the column from top down to top - 15.
                        if (selected) {
                            return result(Status.TOO_DEEP, null, columns, water, protectedWater, reads);
                        }
                        break;
                    }
                    if (selected) {
                        if (!column) { column = true; topWater = y; }
                        bottomWater = y;
                        bottom = Math.min(bottom, y);
                        water++;
                        if (cell == BoundedDrainageJob.Cell.WATERLOGGED) {
                            locked = true; protectedWater++;
                        }
                    } else if (column || cell == BoundedDrainageJob.Cell.SOLID) break;
                }
                columns.add(new Column(x, z, column, topWater, bottomWater, locked));
            }
        }
        // Both endpoints are water, yet this can still happen, because each column's scan stops at
        // a solid cell above its water.
        if (water == 0) return result(Status.ENDPOINT_NOT_WATER, null, columns, 0, protectedWater, reads);
        var bounds = new BoundedDrainageJob.Bounds(
                new BoundedDrainageJob.Point(minX, bottom, minZ),
                new BoundedDrainageJob.Point(
                        Math.max(first.x(), second.x()), top, Math.max(first.z(), second.z())));
        // validateIntake signals rejection by throwing. The bounds are still returned with
        // INTAKE_OUTSIDE so the preview can show them.
        try { bounds.validateIntake(intake); }
        catch (IllegalArgumentException rejected) {
            return result(Status.INTAKE_OUTSIDE, bounds, columns, water, protectedWater, reads);
        }
        return result(Status.VALID, bounds, columns, water, protectedWater, reads);
    }
}
