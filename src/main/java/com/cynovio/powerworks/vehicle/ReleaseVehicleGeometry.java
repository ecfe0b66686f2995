/*
 * Supplies fixed geometry for three frame models and three wheel models, looked up by exact id
 * string. Lookups for null or unknown ids return null, so callers must handle null. Frame values
 * are returned exactly as listed. A Wheel keeps its envelope in model pixels, and horizontal turns
 * that into a plan-view box. The conversion divides by 16 and multiplies by the scale, then
 * projects the pixel range onto an axle direction in X/Z.
 */
package com.cynovio.powerworks.vehicle;

/**
 * Subset of the other mod's vehicle model geometry: frame socket and bounds,
 * and wheel envelopes along the axle, keyed by model id.
 */
public final class ReleaseVehicleGeometry {

    /**
     * Radius and axle extent in pixels; the constructor rejects non-finite values, a non-positive
     * radius, and an inverted range.
     */
    public record Wheel(
        double radialPixels,
        double minAxisPixels,
        double maxAxisPixels
    ) {
        public Wheel {
            if (!Double.isFinite(radialPixels) || radialPixels <= 0.0
                || !Double.isFinite(minAxisPixels)
                || !Double.isFinite(maxAxisPixels)
                || minAxisPixels > maxAxisPixels) {
                throw new IllegalArgumentException("Invalid wheel envelope");
            }
        }

        /** Plan-view footprint swept by this wheel along the given axle. */
        public Bounds horizontal(double axisX, double axisZ, double scale) {
            // A positive scale keeps low at or below high after conversion.
            if (!Double.isFinite(axisX) || !Double.isFinite(axisZ)
                || !Double.isFinite(scale) || scale <= 0.0) {
                throw new IllegalArgumentException("Invalid axle transform");
            }
            double low = minAxisPixels * scale / 16.0;
            double high = maxAxisPixels * scale / 16.0;
            double radius = radialPixels * scale / 16.0;
            // The axle range is projected onto (axisX, axisZ); min/max of both products handles
            // negative components. The radius widens the box perpendicular to the axle, along X by
            // |axisZ| and along Z by |axisX|. Example: defender_terrain, scale 1, axis (1, 0)
            // gives X from about -0.1203 to 0.1272 and Z from -0.4043 to 0.4043.
            return new Bounds(
                Math.min(axisX * low, axisX * high)
                    - radius * Math.abs(axisZ),
                Math.min(axisZ * low, axisZ * high)
                    - radius * Math.abs(axisX),
                Math.max(axisX * low, axisX * high)
                    + radius * Math.abs(axisZ),
                Math.max(axisZ * low, axisZ * high)
                    + radius * Math.abs(axisX)
            );
        }
    }

    public record Bounds(double minX, double minZ, double maxX, double maxZ) {}

    /**
     * A socket point plus an axis-aligned min/max box, all taken directly from the literals below.
     */
    public record Frame(
        double socketX,
        double socketY,
        double socketZ,
        double minX,
        double minY,
        double minZ,
        double maxX,
        double maxY,
        double maxZ
    ) {}

    private ReleaseVehicleGeometry() {
    }

    public static Frame frame(String model) {
        if (model == null) return null;
        // Matching is exact and case-sensitive; every other id, including null, yields null.
        return switch (model) {
            case "automobility:frame/defender_90" -> new Frame(
                0.88343750, 0.60000000, 0.00000000,
                -1.22239500, -0.15625100, -2.24593800,
                1.22239500, 1.56562600, 2.07250100
            );
            case "automobility:frame/vw_t3" -> new Frame(
                0.90812500, 0.65000000, 0.00000000,
                -1.12035200, -0.13750100, -2.39062600,
                1.12035200, 1.75000100, 2.38437600
            );
            case "automobility:frame/mx5_na" -> new Frame(
                0.753857068, 0.35000000, 0.00000000,
                -0.92687600, -0.09000100, -2.01968800,
                0.93125100, 1.63143400, 1.99750100
            );
            default -> null;
        };
    }

    public static Wheel wheel(String model) {
        if (model == null) return null;
        return switch (model) {
            case "automobility:wheel/defender_terrain" ->
                new Wheel(6.46800100, -1.92500100, 2.03500100);
            case "automobility:wheel/t3_steel" ->
                new Wheel(6.20000100, -1.55000100, 1.55000100);
            case "automobility:wheel/mx5_alloy" ->
                new Wheel(5.15000100, -1.38000100, 1.54000100);
            default -> null;
        };
    }
}
