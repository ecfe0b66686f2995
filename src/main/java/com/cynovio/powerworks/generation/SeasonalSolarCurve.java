/*
 * Maps a position in a repeating cycle to a solar factor that eases between four seasonal values,
 * from 0.65 in winter up to 1.0 in summer.
 */
package com.cynovio.powerworks.generation;

public final class SeasonalSolarCurve {
    public static final double SPRING_FACTOR = 0.85;
    public static final double SUMMER_FACTOR = 1.0;
    public static final double AUTUMN_FACTOR = 0.85;
    public static final double WINTER_FACTOR = 0.65;

    private SeasonalSolarCurve() {
    }

    public static double factor(final long cycleTicks, final long cycleDuration) {
        // Negative ticks or a non-positive duration give the full factor 1.0.
        if (cycleTicks < 0 || cycleDuration <= 0) {
            return 1.0;
        }

        // Scales the cycle onto 0..12 and moves phases below 1 to 12..13, so the last segment runs
        // from 10 to 13 and wraps over the cycle's start.
        double phase = (cycleTicks % cycleDuration) / (double) cycleDuration * 12.0;
        if (phase < 1.0) {
            phase += 12.0;
        }
        // Three-unit segments start at phase 1 and run spring to summer, summer to autumn, autumn
        // to winter, then winter to 0.85, which equals the spring start value, so the curve joins
        // up.
        final int segment = Math.min(3, (int) ((phase - 1.0) / 3.0));
        final double start = switch (segment) {
            case 0 -> SPRING_FACTOR;
            case 1 -> SUMMER_FACTOR;
            case 2 -> AUTUMN_FACTOR;
            default -> WINTER_FACTOR;
        };
        final double end = switch (segment) {
            case 0 -> SUMMER_FACTOR;
            case 1 -> AUTUMN_FACTOR;
            case 2 -> WINTER_FACTOR;
            default -> AUTUMN_FACTOR;
        };
        final double progress = Math.clamp((phase - (1 + 3 * segment)) / 3.0, 0.0, 1.0);
        // Smoothstep eases each blend in and out: at phase 2.5 progress is 0.5, smooth is 0.5 and
        // the factor is 0.925.
        final double smooth = progress * progress * (3.0 - 2.0 * progress);
        // Rounded to three decimal places.
        return Math.round((start + (end - start) * smooth) * 1000.0) / 1000.0;
    }
}
