/*
 * Two helpers keep generator values in range: clamp bounds a double between zero and a maximum,
 * and scaledOutput turns a peak and a factor into a whole output.
 */
package com.cynovio.powerworks.generation;

/** Bounded arithmetic shared by the generators. */
final class GenerationMath {
    private GenerationMath() {
    }

    static double clamp(final double value, final double maximum) {
        return Math.max(0.0, Math.min(maximum, value));
    }

    /**
     * Non-positive peaks and non-finite or non-positive factors give 0, factors at or above 1 give
     * the peak, and other factors truncate, so 100 at 0.456 gives 45.
     */
    static long scaledOutput(final long peak, final double factor) {
        if (peak <= 0 || !Double.isFinite(factor) || factor <= 0.0) {
            return 0;
        }
        if (factor >= 1.0) {
            return peak;
        }
        return Math.min(peak, (long) (peak * factor));
    }
}
