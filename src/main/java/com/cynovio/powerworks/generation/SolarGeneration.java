/*
 * Computes a solar panel's per-tick output by scaling a peak rate by daylight, sky exposure,
 * season, rain and thunder; daylightFactor supplies the daylight term from the day clock.
 */
package com.cynovio.powerworks.generation;

public final class SolarGeneration {
    /**
     * Fractions of output kept in full rain and full thunder; partial weather blends linearly
     * toward them.
     */
    public static final double FULL_RAIN_RETENTION = 0.45;
    public static final double FULL_THUNDER_RETENTION = 0.50;

    private SolarGeneration() {
    }

    /**
     * A sine over a 24000-tick day, wrapped with floorMod so negative times also work: 0 at time
     * 0, 1 at 6000, about 0.707 at 3000, and 0 from 12000 to 24000 where the sine is negative.
     */
    public static double daylightFactor(final long clockTime) {
        final long time = Math.floorMod(clockTime, 24_000);
        return Math.max(0.0, Math.sin(Math.PI * 2.0 * time / 24_000.0));
    }

    public static long outputPerTick(
            final long peak,
            final double daylightFactor,
            final double rain,
            final double thunder,
            final double skyExposure,
            final double seasonFactor
    ) {
        // Any non-finite input gives 0 instead of an undefined product.
        if (peak <= 0
                || !Double.isFinite(daylightFactor)
                || !Double.isFinite(rain)
                || !Double.isFinite(thunder)
                || !Double.isFinite(skyExposure)
                || !Double.isFinite(seasonFactor)) {
            return 0;
        }
        // Each factor is held to 0..1, so the product stays at or below 1 and the output stays at
        // or below the peak.
        final double daylight = GenerationMath.clamp(daylightFactor, 1.0);
        final double exposure = GenerationMath.clamp(skyExposure, 1.0);
        final double season = GenerationMath.clamp(seasonFactor, 1.0);
        final double rainLevel = GenerationMath.clamp(rain, 1.0);
        final double thunderLevel = GenerationMath.clamp(thunder, 1.0);
        // Rain 0 keeps everything, rain 0.5 keeps 0.725 and rain 1 keeps 0.45; with full rain and
        // full thunder the combined retention is 0.225.
        final double rainRetention = 1.0 - rainLevel + rainLevel * FULL_RAIN_RETENTION;
        final double thunderRetention = 1.0 - thunderLevel + thunderLevel * FULL_THUNDER_RETENTION;
        // Peak 100 with full daylight and exposure, season 0.85, full rain and no thunder gives
        // 0.85 × 0.45 = 0.3825, which truncates to 38.
        return GenerationMath.scaledOutput(
                peak,
                daylight * exposure * season * rainRetention * thunderRetention);
    }
}
