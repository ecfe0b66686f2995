/*
 * Turns a turbine's peak output, wind, exposure and thunder into per-tick output: the cube of the
 * effective wind scales the peak unless high wind or a storm cuts the turbine out.
 */
package com.cynovio.powerworks.generation;

/** Wind curve: cubic output below cut-out, no output on cut-out or storm. */
public final class WindGeneration {
    public static final double OVERLOAD_WIND = 1.25D;
    public static final double CUT_OUT_WIND = 1.50D;
    public static final double STORM_CUT_OUT = 0.75D;
    private static final Result INVALID = new Result(0L, 0D, false, true);

    private WindGeneration() {}

    public static Result evaluate(WindTurbineSize size, double windStrength, double exposure, double thunder) {
        return size == null ? INVALID : evaluate(size.ratedOutputPerTick(), windStrength, exposure, thunder);
    }

    public static Result evaluate(long peak, double windStrength, double exposure, double thunder) {
        if (peak <= 0L || !Double.isFinite(windStrength) || !Double.isFinite(exposure) || !Double.isFinite(thunder))
            return INVALID;
        double effectiveWind = GenerationMath.clamp(windStrength, 2D) * GenerationMath.clamp(exposure, 1D);
        // Overload is set before the cut-out test, so a cut-out result can still report it;
        // between 1.25 and 1.50 the turbine runs overloaded, with a cube factor below 3.375.
        boolean overloaded = effectiveWind > OVERLOAD_WIND;
        boolean cutOut = effectiveWind >= CUT_OUT_WIND || GenerationMath.clamp(thunder, 1D) >= STORM_CUT_OUT;
        if (cutOut) return new Result(0L, 0D, overloaded, true);
        long output = GenerationMath.scaledOutput(peak, effectiveWind * effectiveWind * effectiveWind);
        // The speed factor is capped at 1.25, while the output is not.
        return new Result(output, Math.min(OVERLOAD_WIND, effectiveWind), overloaded, false);
    }

    public record Result(long outputPerTick, double speedFactor, boolean overloaded, boolean cutOut) {}
}
