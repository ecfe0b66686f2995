/*
 * Builds the line segments that outline a cable block, in pixels with sixteen per block. edges
 * adds a core cube sized by voltage, then an arm of three boxes for each connected face. Arms are
 * laid out once for the north side, running from z = 0 inward to the core, and orient turns them
 * onto the target face. box turns each axis-aligned box into twelve edges, optionally passing each
 * corner through an Incline that tilts low arms 45 degrees.
 */
package com.cynovio.powerworks.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Wireframe outline geometry for cables. */
public final class CableOutlineGeometry {
    /**
     * The declaration order matters because edges reads its connections array by ordinal, so
     * callers pass entries as DOWN, UP, NORTH, SOUTH, WEST, EAST.
     */
    public enum Face {
        DOWN,
        UP,
        NORTH,
        SOUTH,
        WEST,
        EAST
    }

    /** Per-face arm kind. LOW only applies to horizontal faces. */
    public enum Connection {
        NONE,
        SOCKET,
        /**
         * edges draws LOW on DOWN or UP exactly like SOCKET.
         */
        LOW
    }

    /** Coordinates in pixels, sixteen per block. */
    public record Point(double x, double y, double z) {
    }

    public record Segment(Point start, Point end) {
    }

    /**
     * Each box yields 12 edges and each connected face adds three boxes, so six connections give
     * 12 × (1 + 6 × 3) = 228, the largest list edges returns.
     */
    public static final int MAX_SEGMENTS = 228;

    private CableOutlineGeometry() {
    }

    /** Cable wireframe edges for the given per-face connections, indexed by face ordinal. */
    public static List<Segment> edges(boolean highVoltage, Connection... connections) {
        Objects.requireNonNull(connections, "connections");
        if (connections.length != Face.values().length) {
            throw new IllegalArgumentException("Six cable faces required");
        }
        var result = new ArrayList<Segment>();
        // High-voltage cores span 4 to 12 pixels and others 6 to 10, both centred on 8.
        double low = highVoltage ? 4.0 : 6.0;
        double high = highVoltage ? 12.0 : 10.0;
        // Central core box, always present.
        box(result, new Point(low, low, low), new Point(high, high, high), null);
        for (var face : Face.values()) {
            var connection = Objects.requireNonNull(connections[face.ordinal()], "connection");
            if (connection == Connection.NONE) {
                continue;
            }
            if (connection == Connection.LOW && horizontal(face)) {
                lowArm(result, highVoltage, face, low);
            } else {
                socketArm(result, highVoltage, face);
            }
        }
        return List.copyOf(result);
    }

    private static boolean horizontal(Face face) {
        return face != Face.DOWN && face != Face.UP;
    }

    /**
     * The wire runs from the block side at z = 0 to the core face at z = 4 or 6, with two wider
     * rings around it.
     */
    private static void socketArm(List<Segment> result, boolean highVoltage, Face face) {
        if (highVoltage) {
            axialBox(result, new Point(5.5, 5.5, 0), new Point(10.5, 10.5, 4), face, null);
            axialBox(result, new Point(5, 5, 2), new Point(11, 11, 3), face, null);
            axialBox(result, new Point(5.25, 5.25, 1), new Point(10.75, 10.75, 1.5), face, null);
        } else {
            axialBox(result, new Point(6.5, 6.5, 0), new Point(9.5, 9.5, 6), face, null);
            axialBox(result, new Point(6, 6, 4.5), new Point(10, 10, 6), face, null);
            axialBox(result, new Point(6.25, 6.25, 1.5), new Point(9.75, 9.75, 2.5), face, null);
        }
    }

    private static void lowArm(List<Segment> result, boolean highVoltage, Face face, double low) {
        double wireLow = highVoltage ? 5.5 : 6.5;
        double wireHigh = highVoltage ? 10.5 : 9.5;
        double collarLow = highVoltage ? 5.25 : 6.25;
        double collarHigh = highVoltage ? 10.75 : 9.75;
        // Wire and collar tilted 45 degrees about a pivot at the core's face edge.
        double y = low + 1.0;
        // The pivot sits on the core face one pixel above its bottom. After the tilt, the wire's
        // far end lands at y = 2, z = 1 for both voltages. For example, with low = 4 the pivot is
        // at y = 5, and the end drops and moves out by 3 each. That point meets the top of the
        // untilted foot, which spans y 0 to 2 at the block edge.
        var incline = new Incline(orient(new Point(8, y, low), face), face);
        axialBox(result, new Point(wireLow, y - 1.0, low - (low - 1.0) * Math.sqrt(2.0)),
                new Point(wireHigh, y + 1.0, low), face, incline);
        axialBox(result, new Point(collarLow, y - 1.25, low - 1.5),
                new Point(collarHigh, y + 1.25, low - 0.5), face, incline);
        // Foot at the bottom of the block along the connected face.
        axialBox(result, new Point(wireLow - 0.125, 0, 0), new Point(wireHigh + 0.125, 2.0, 1.75),
                face, null);
    }

    /** 45-degree tilt around the origin about the horizontal axis lying along the face. */
    private record Incline(Point origin, Face face) {
        /**
         * Subtracts the pivot, rotates 45 degrees in the plane of y and the face axis, then adds
         * the pivot back. The per-face signs make the outward end tip downward on every horizontal
         * face. DOWN and UP throw, which edges avoids by checking horizontal first.
         */
        Point apply(Point p) {
            double x = p.x - origin.x;
            double y = p.y - origin.y;
            double z = p.z - origin.z;
            double s = Math.sqrt(0.5);
            return switch (face) {
                case NORTH -> new Point(p.x, origin.y + s * (y + z), origin.z + s * (z - y));
                case SOUTH -> new Point(p.x, origin.y + s * (y - z), origin.z + s * (z + y));
                case WEST -> new Point(origin.x + s * (x - y), origin.y + s * (y + x), p.z);
                case EAST -> new Point(origin.x + s * (x + y), origin.y + s * (y - x), p.z);
                default -> throw new IllegalArgumentException("Low cable incline must be horizontal");
            };
        }
    }

    /**
     * WEST sends (x, y, 0) to (0, y, 16 − x), so the north layout's z = 0 edge becomes the x = 0
     * side. UP sends z = 0 to y = 16.
     */
    private static Point orient(Point p, Face face) {
        return switch (face) {
            case DOWN -> new Point(p.x, p.z, 16.0 - p.y);
            case UP -> new Point(p.x, 16.0 - p.z, p.y);
            case NORTH -> p;
            case SOUTH -> new Point(16.0 - p.x, p.y, 16.0 - p.z);
            case WEST -> new Point(p.z, p.y, 16.0 - p.x);
            case EAST -> new Point(16.0 - p.z, p.y, p.x);
        };
    }

    private static void axialBox(
            List<Segment> result, Point lowCorner, Point highCorner, Face face, Incline incline) {
        // Reflections like 16 − z can swap which corner is smaller, so min and max are rebuilt
        // afterwards.
        var a = orient(lowCorner, face);
        var b = orient(highCorner, face);
        box(result, new Point(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z)),
                new Point(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z)), incline);
    }

    private static void box(List<Segment> result, Point low, Point high, Incline incline) {
        var corners = new Point[8];
        // Index bits 1, 2 and 4 choose high x, y and z, so corner 0 is the low corner and corner 7
        // the high one.
        for (int index = 0; index < corners.length; index++) {
            var point = new Point((index & 1) == 0 ? low.x : high.x, (index & 2) == 0 ? low.y : high.y,
                    (index & 4) == 0 ? low.z : high.z);
            corners[index] = incline == null ? point : incline.apply(point);
        }
        for (int index = 0; index < corners.length; index++) {
            // Joining each corner to the one with a single extra bit set adds each of the twelve
            // edges exactly once.
            for (int bit = 1; bit <= 4; bit <<= 1) {
                if ((index & bit) == 0) {
                    result.add(new Segment(corners[index], corners[index | bit]));
                }
            }
        }
    }
}
