/*
 * Routes cables in a vehicle-local horizontal frame, where world points are rotated about the
 * footprint centre by its yaw. The footprint, grown by the grip clearance, becomes an axis-aligned
 * box. outwardLead pushes a grip straight out of that box. route finds the shortest horizontal
 * path between two exterior points that bends only at box corners. sample turns that path back
 * into world points with a sagging height profile. Malformed input returns null or an empty list
 * rather than throwing.
 */
package com.cynovio.powerworks.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Pure geometry router for a cable leaving a rotated vehicle footprint. */
public final class VehicleCableRouting {
    /**
     * Together these cap a sampled route at 255 legs of 0.25, i.e. 63.75 blocks of estimated
     * length.
     */
    public static final int MAX_POINTS = 256;
    public static final double MAX_SEGMENT_LENGTH = .25;

    /**
     * Shrinks the box for inside tests, so points on its faces or corners count as outside. It is
     * also the threshold for degenerate sizes and duplicate points.
     */
    private static final double EPSILON = 1.0e-8;
    /**
     * Places the lead just beyond the clearance face rather than exactly on it.
     */
    private static final double LEAD_PADDING = 1.0e-6;

    /** The vehicle body: world origin, horizontal yaw in degrees, and local half-extents. */
    public record Footprint(Vec3 center, double yawDegrees, double halfWidth, double halfLength) {}

    /**
     * x runs along the footprint's width axis and z along its length axis.
     */
    private record Point(double x, double z) {
        boolean finite() { return Double.isFinite(x) && Double.isFinite(z); }
        double distanceTo(Point other) { return Math.hypot(x - other.x, z - other.z); }
    }

    private VehicleCableRouting() {}

    /**
     * Returns the first world-frame cable waypoint: a straight clearance lead normally, or the supplied grip when that
     * grip is already outside the clearance box. Malformed input yields {@code null} instead of a renderer-facing grip.
     */
    public static Vec3 outwardLead(Vec3 grip, Vec3 outward, Footprint footprint, double gripClearance) {
        if (!finite(grip) || !finite(outward) || footprint == null || !finite(footprint.center())
                || !Double.isFinite(footprint.yawDegrees())
                || !Double.isFinite(footprint.halfWidth()) || !Double.isFinite(footprint.halfLength())
                || footprint.halfWidth() <= EPSILON || footprint.halfLength() <= EPSILON
                || !Double.isFinite(gripClearance) || gripClearance < 0.0) return null;
        // Only the horizontal part of outward sets the exit distance, but the returned lead moves
        // along the full vector, vertical part included.
        double horizontalLength = Math.hypot(outward.x, outward.z);
        if (!Double.isFinite(horizontalLength) || horizontalLength <= EPSILON) return null;
        double halfWidth = footprint.halfWidth() + gripClearance;
        double halfLength = footprint.halfLength() + gripClearance;
        if (!Double.isFinite(halfWidth + LEAD_PADDING) || !Double.isFinite(halfLength + LEAD_PADDING)) return null;
        // Reducing modulo 360 keeps the angle small. Negative yaws stay negative, which cos and
        // sin accept.
        double yaw = Math.toRadians(footprint.yawDegrees() % 360.0);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        Point localGrip = local(grip, footprint.center(), cos, sin);
        if (!localGrip.finite()) return null;
        // A grip already outside the clearance box needs no lead and is returned as is.
        if (!inside(localGrip, halfWidth, halfLength)) return grip;
        // Normalises the horizontal outward direction and rotates it with the same transform as
        // local().
        double localOutwardX = outward.x / horizontalLength * cos + outward.z / horizontalLength * sin;
        double localOutwardZ = -outward.x / horizontalLength * sin + outward.z / horizontalLength * cos;
        double exit = Double.POSITIVE_INFINITY;
        // Slab exit distance along the unit direction to each padded face; the smaller value is
        // the face reached first. With halfWidth 1, local grip x 0.2 and direction (1, 0), exit =
        // 0.800001, so the lead lands at x ≈ 1.000001.
        if (localOutwardX > 0.0) exit = (halfWidth + LEAD_PADDING - localGrip.x) / localOutwardX;
        else if (localOutwardX < 0.0) exit = (-halfWidth - LEAD_PADDING - localGrip.x) / localOutwardX;
        if (localOutwardZ > 0.0) exit = Math.min(exit, (halfLength + LEAD_PADDING - localGrip.z) / localOutwardZ);
        else if (localOutwardZ < 0.0) exit = Math.min(exit, (-halfLength - LEAD_PADDING - localGrip.z) / localOutwardZ);
        if (!Double.isFinite(exit) || exit < 0.0) return null;
        // exit is a horizontal distance, so outward is scaled by exit / horizontalLength to move
        // exactly that far horizontally.
        Vec3 lead = grip.add(outward.scale(exit / horizontalLength));
        return finite(lead) ? lead : null;
    }

    /**
     * Returns route points, including both requested endpoints, that go around the clearance box. Either endpoint
     * lying inside the box, or malformed input, yields an empty list.
     */
    public static List<Vec3> route(Vec3 localStart, Vec3 exterior,
                                   Footprint footprint, double gripClearance,
                                   double maximumSag) {
        if (!finite(localStart) || !finite(exterior) || footprint == null || !finite(footprint.center())
                || !Double.isFinite(footprint.yawDegrees())
                || !Double.isFinite(footprint.halfWidth()) || !Double.isFinite(footprint.halfLength())
                || footprint.halfWidth() <= EPSILON || footprint.halfLength() <= EPSILON
                || !Double.isFinite(gripClearance)
                || gripClearance < 0.0 || !Double.isFinite(maximumSag) || maximumSag < 0.0) return List.of();
        double halfWidth = footprint.halfWidth() + gripClearance;
        double halfLength = footprint.halfLength() + gripClearance;
        if (!Double.isFinite(halfWidth) || !Double.isFinite(halfLength)) return List.of();
        double yaw = Math.toRadians(footprint.yawDegrees() % 360.0);
        double yawCos = Math.cos(yaw);
        double yawSin = Math.sin(yaw);
        Point start = local(localStart, footprint.center(), yawCos, yawSin);
        Point fixedEnd = local(exterior, footprint.center(), yawCos, yawSin);
        // Both endpoints must lie outside the clearance box, because the corner graph cannot route
        // from inside it.
        if (!start.finite() || !fixedEnd.finite() || inside(start, halfWidth, halfLength)
                || inside(fixedEnd, halfWidth, halfLength)) return List.of();
        // Index 0 is the start, 1 the end and 2–5 the box corners. A shortest path around a convex
        // box only bends at its corners, so these six vertices are enough.
        Point[] vertices = {start, fixedEnd,
                new Point(-halfWidth, -halfLength), new Point(halfWidth, -halfLength),
                new Point(halfWidth, halfLength), new Point(-halfWidth, halfLength)};

        // Dijkstra's algorithm with a linear scan for the cheapest unfinished vertex, which is
        // adequate for six vertices.
        double[] cost = new double[vertices.length];
        Arrays.fill(cost, Double.POSITIVE_INFINITY);
        cost[0] = 0.0;
        int[] parent = new int[vertices.length];
        Arrays.fill(parent, -1);
        boolean[] finished = new boolean[vertices.length];
        for (int iteration = 0; iteration < vertices.length; iteration++) {
            int next = -1;
            for (int index = 0; index < vertices.length; index++) {
                if (!finished[index] && (next < 0 || cost[index] < cost[next])) next = index;
            }
            // If every remaining vertex is unreachable, the end cannot be reached either.
            if (next < 0 || !Double.isFinite(cost[next])) return List.of();
            // Once the end is selected, its cost is final and the search stops.
            if (next == 1) break;
            finished[next] = true;
            for (int index = 0; index < vertices.length; index++) {
                // Edges crossing the shrunk interior are skipped. Edges along faces or touching
                // corners stay allowed, because the interior test uses the EPSILON margin.
                if (finished[index] || entersInterior(vertices[next], vertices[index], halfWidth, halfLength)) continue;
                double candidate = cost[next] + vertices[next].distanceTo(vertices[index]);
                if (candidate < cost[index]) {
                    cost[index] = candidate;
                    parent[index] = next;
                }
            }
        }
        if (!Double.isFinite(cost[1])) return List.of();

        List<Point> localChain = new ArrayList<>(vertices.length);
        // Follows parent links from the end back to the start, so the chain is stored end first.
        // The size check bounds the walk.
        for (int index = 1; index >= 0; index = parent[index]) {
            localChain.add(vertices[index]);
            if (index == 0) break;
            if (localChain.size() >= vertices.length) return List.of();
        }
        List<Point> unique = new ArrayList<>(localChain.size());
        // Reverses the chain into start-to-end order and drops consecutive points within EPSILON,
        // such as an endpoint lying exactly on a corner.
        for (int index = localChain.size() - 1; index >= 0; index--) {
            Point chainPoint = localChain.get(index);
            if (unique.isEmpty() || unique.getLast().distanceTo(chainPoint) > EPSILON) unique.add(chainPoint);
        }
        // The original world endpoints are passed so the first and last samples keep their exact
        // positions and heights.
        return sample(localStart, exterior, footprint.center(), yawCos, yawSin, unique, maximumSag);
    }

    private static List<Vec3> sample(Vec3 start, Vec3 end, Vec3 center,
                                     double yawCos, double yawSin,
                                     List<Point> localRoute, double requestedSag) {
        // Route length is horizontal only; height is handled separately through dropHeight and
        // sag.
        double routeLength = 0.0;
        for (int index = 1; index < localRoute.size(); index++) routeLength += localRoute.get(index - 1).distanceTo(localRoute.get(index));
        double dropHeight = end.y - start.y;
        if (!Double.isFinite(routeLength) || !Double.isFinite(dropHeight)) return List.of();
        // With no horizontal travel, the cable is a straight vertical run split into legs of at
        // most 0.25. A drop of 1.0 gives 4 legs and 5 points. Coincident endpoints or drops over
        // 63.75 yield an empty list.
        if (routeLength <= 1.0e-8) {
            double drop = Math.abs(dropHeight);
            if (drop <= EPSILON || drop > (MAX_POINTS - 1) * MAX_SEGMENT_LENGTH) return List.of();
            int legs = Math.max(1, (int) Math.ceil(drop / MAX_SEGMENT_LENGTH));
            List<Vec3> vertical = new ArrayList<>(legs + 1);
            vertical.add(start);
            for (int index = 1; index < legs; index++) {
                vertical.add(start.lerp(end, index / (double) legs));
            }
            vertical.add(end);
            return List.copyOf(vertical);
        }

        // Sag is capped at a quarter of the horizontal length: a requested 1.0 over length 2.0
        // becomes 0.5.
        double sag = Math.min(requestedSag, routeLength * .25);
        // Rough 3D length: the hypotenuse of the horizontal length and the drop plus 4·sag. It is
        // used to decide how many samples to take.
        double estimate = Math.hypot(routeLength, Math.abs(dropHeight) + 4.0 * sag);
        if (!Double.isFinite(estimate) || estimate > (MAX_POINTS - 1) * MAX_SEGMENT_LENGTH) return List.of();
        int[] legSamples = new int[localRoute.size() - 1];
        int total = 1;
        for (int index = 0; index < legSamples.length; index++) {
            double subdivisions = localRoute.get(index).distanceTo(localRoute.get(index + 1));
            // Each leg gets samples in proportion to its share of the horizontal length. A leg of
            // 1.0 in a route of 2.0 with estimate 2.5 gets ceil(0.5·2.5/0.25) = 5. total starts at
            // 1 to count the start point.
            legSamples[index] = Math.max(1, (int) Math.ceil(subdivisions / routeLength * estimate / MAX_SEGMENT_LENGTH));
            total += legSamples[index];
            if (total > MAX_POINTS) return List.of();
        }

        List<Vec3> route = new ArrayList<>(total);
        route.add(start);
        double completed = 0.0;
        for (int leg = 0; leg < legSamples.length; leg++) {
            Point first = localRoute.get(leg);
            Point second = localRoute.get(leg + 1);
            double subdivisions = first.distanceTo(second);
            for (int step = 1; step <= legSamples[leg]; step++) {
                // The final sample is the exact end, so rounding in the interpolation cannot leave
                // a gap.
                if (leg == legSamples.length - 1 && step == legSamples[leg]) {
                    route.add(end);
                } else {
                    double local = step / (double) legSamples[leg];
                    double distance = completed + subdivisions * local;
                    // alpha is the fraction of total horizontal distance covered, continuous
                    // across legs because completed accumulates finished leg lengths.
                    double alpha = distance / routeLength;
                    double localX = first.x + (second.x - first.x) * local;
                    double localZ = first.z + (second.z - first.z) * local;
                    double linearY = start.y + dropHeight * alpha;
                    // Parabolic sag is zero at both ends and deepest at alpha 0.5. With sag 0.5,
                    // the midpoint sits 0.5 below the straight line between endpoint heights.
                    double y = linearY - 4.0 * sag * alpha * (1.0 - alpha);
                    // Applies the inverse of local(), rotating back to world axes and re-adding
                    // the centre.
                    Vec3 sampled = new Vec3(
                            center.x + localX * yawCos - localZ * yawSin,
                            y,
                            center.z + localX * yawSin + localZ * yawCos);
                    if (!finite(sampled)) return List.of();
                    route.add(sampled);
                }
            }
            completed += subdivisions;
        }
        return List.copyOf(route);
    }

    /**
     * Projects the offset from the centre onto the width axis (cos, sin) and the length axis
     * (-sin, cos).
     */
    private static Point local(Vec3 world, Vec3 center, double yawCos, double yawSin) {
        double relativeX = world.x - center.x;
        double relativeZ = world.z - center.z;
        return new Point(relativeX * yawCos + relativeZ * yawSin,
                -relativeX * yawSin + relativeZ * yawCos);
    }

    /**
     * Strict comparison with the EPSILON margin, so boundary points count as outside.
     */
    private static boolean inside(Point point, double halfWidth, double halfLength) {
        return Math.abs(point.x) < halfWidth - EPSILON && Math.abs(point.z) < halfLength - EPSILON;
    }

    /**
     * Clips the segment's parameter range [0, 1] against both slabs of the shrunk box. It reports
     * true only when the overlap has positive length, so segments that graze a face or touch a
     * corner do not count.
     */
    private static boolean entersInterior(Point first, Point second, double halfWidth, double halfLength) {
        double fraction0 = 0.0;
        double fraction1 = 1.0;
        double[] position = {first.x, first.z};
        double[] direction = {second.x - first.x, second.z - first.z};
        double[] limit = {halfWidth - EPSILON, halfLength - EPSILON};
        for (int axis = 0; axis < 2; axis++) {
            // A segment parallel to an axis, lying outside that slab, can never enter.
            if (direction[axis] == 0.0) {
                if (Math.abs(position[axis]) >= limit[axis]) return false;
                continue;
            }
            double entry = (-limit[axis] - position[axis]) / direction[axis];
            double exit = (limit[axis] - position[axis]) / direction[axis];
            // Swapped when the direction is negative, so entry is always the smaller parameter.
            if (entry > exit) {
                double previous = entry;
                entry = exit;
                exit = previous;
            }
            fraction0 = Math.max(fraction0, entry);
            fraction1 = Math.min(fraction1, exit);
            if (fraction0 >= fraction1) return false;
        }
        return fraction0 < fraction1;
    }

    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y)
                && Double.isFinite(vector.z);
    }
}
