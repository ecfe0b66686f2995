/*
 * Models one high-voltage overhead span between two block points, rejecting endpoints that
 * coincide or lie more than MAX_SPAN apart. Sag, cable cost and loss are all derived from the
 * span's length, either straight-line or horizontal. sampleAt traces the sagging curve between the
 * two anchor positions, and both bounds and coveredChunks are built on that curve. conductor turns
 * the span into a solver node with fixed throughput and a loss that grows with length.
 */
package com.cynovio.powerworks.distribution;

import com.cynovio.powerworks.energy.VoltageTier;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public record OverheadWire(OverheadWire.Point from, OverheadWire.Point to) {
    public static final double MAX_SPAN = 24.0;
    public static final int MAX_CONNECTIONS = 4;
    public static final int SEGMENTS = 32;
    public static final long THROUGHPUT = 512L;
    public static final double MAX_SAG = 2.0;
    private static final double CHUNK_SAMPLE_STEP = 0.5;

    public OverheadWire {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        if (!validSpan(from, to)) {
            throw new IllegalArgumentException("Wire endpoints must be distinct and at most 24 blocks apart");
        }
    }

    public static boolean validSpan(Point from, Point to) {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        double distance = distance(from, to);
        // The tiny lower limit rejects identical endpoints. For example, (0,0,0) to (24,0,0) is
        // exactly 24 and passes, while (17,0,17) is about 24.04 and fails.
        return distance > 1.0E-6 && distance <= MAX_SPAN;
    }

    public static boolean hasConnectionCapacity(int existingConnections) {
        if (existingConnections < 0) {
            throw new IllegalArgumentException("Connection count must be nonnegative");
        }
        // Counts 0 to 3 leave room for another wire; 4 or more do not.
        return existingConnections < MAX_CONNECTIONS;
    }

    private static double distance(Point from, Point to) {
        double dx = (double) to.x() - from.x();
        double dy = (double) to.y() - from.y();
        double dz = (double) to.z() - from.z();
        // Nesting hypot gives the 3D Euclidean length; for example dx=3, dz=4, dy=12 gives
        // hypot(5, 12) = 13.
        return Math.hypot(Math.hypot(dx, dz), dy);
    }

    public double distance() {
        return distance(from, to);
    }

    public double horizontalDistance() {
        return Math.hypot((double) to.x() - from.x(), (double) to.z() - from.z());
    }

    public double sag() {
        // Sag grows by 0.075 per horizontal block, so a 20-block run sags 1.5 and a purely
        // vertical wire has no sag.
        return Math.min(MAX_SAG, horizontalDistance() * 0.075);
    }

    public int cableCost() {
        // One cable is charged per started 8 blocks of length, so a 9-block span costs 2.
        return (int) Math.ceil(distance() / 8.0);
    }

    public int lossPermille() {
        // Loss in permille is the length rounded up, so a 10.2-block span loses 11‰.
        return (int) Math.ceil(distance());
    }

    public DistributionSolver.Node conductor(long id) {
        return DistributionSolver.Node.conductor(id, VoltageTier.HV, THROUGHPUT, lossPermille());
    }

    // Straight line between the anchors, lowered by a parabola that peaks at the sag in the middle.
    public Position sampleAt(double fraction) {
        // NaN, infinities and values outside [0, 1] are refused before any arithmetic.
        if (!Double.isFinite(fraction) || fraction < 0.0 || fraction > 1.0) {
            throw new IllegalArgumentException("Wire fraction must be finite and within [0, 1]");
        }
        Position a = from.anchor();
        Position b = to.anchor();
        // The term 4·sag·f·(1−f) is zero at both ends and equal to sag at f=0.5, so the curve
        // meets both anchors exactly.
        return new Position(
                a.x() + (b.x() - a.x()) * fraction,
                a.y() + (b.y() - a.y()) * fraction - 4.0 * sag() * fraction * (1.0 - fraction),
                a.z() + (b.z() - a.z()) * fraction
        );
    }

    public Bounds bounds() {
        Position a = from.anchor();
        Position b = to.anchor();
        double minY = Math.min(a.y(), b.y());
        double sag = sag();
        if (sag > 0.0) {
            // Fraction at which the sagging curve reaches its lowest point.
            double lowPoint = (4.0 * sag - (b.y() - a.y())) / (8.0 * sag);
            // Only an interior minimum can dip below the lower anchor; otherwise that anchor is
            // already the lowest point.
            if (lowPoint > 0.0 && lowPoint < 1.0) {
                minY = Math.min(minY, sampleAt(lowPoint).y());
            }
        }
        // X and Z vary linearly, so the anchors bound them. Sag only lowers the wire, so the
        // higher anchor is the top.
        return new Bounds(Math.min(a.x(), b.x()), minY, Math.min(a.z(), b.z()),
                Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z()));
    }

    public Set<Chunk> coveredChunks() {
        // Sampling every half block of horizontal run; at least one step keeps vertical wires
        // recording their own chunk.
        int steps = Math.max(1, (int) Math.ceil(horizontalDistance() / CHUNK_SAMPLE_STEP));
        Set<Chunk> chunks = new LinkedHashSet<>();
        Position previous = sampleAt(0.0);
        for (int i = 1; i <= steps; i++) {
            Position next = sampleAt((double) i / steps);
            // The whole chunk rectangle spanned by each segment is added, so chunks the segment
            // passes through between sample points are included.
            int minX = chunkCoordinate(Math.min(previous.x(), next.x()));
            int maxX = chunkCoordinate(Math.max(previous.x(), next.x()));
            int minZ = chunkCoordinate(Math.min(previous.z(), next.z()));
            int maxZ = chunkCoordinate(Math.max(previous.z(), next.z()));
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    chunks.add(new Chunk(x, z));
                }
            }
            previous = next;
        }
        return Collections.unmodifiableSet(chunks);
    }

    private static int chunkCoordinate(double coordinate) {
        // Floor, not truncation, keeps negatives right: x = −0.5 maps to chunk −1, not 0.
        return (int) Math.floor(coordinate / 16.0);
    }

    public record Point(int x, int y, int z) {
        public Position anchor() {
            // The anchor sits at the block's horizontal centre, 0.875 above its base.
            return new Position(x + 0.5, y + 0.875, z + 0.5);
        }
    }

    public record Position(double x, double y, double z) {
    }

    public record Chunk(int x, int z) {
    }

    public record Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    }
}
