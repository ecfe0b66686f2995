/*
 * Computes a repeatable wind strength from two sine waves, a daily one and a gust one, whose
 * phases come from the world seed, plus terms for tower height and thunder.
 */
package com.cynovio.powerworks.generation;

/** Deterministic wind strength from seed, position, tower height, time and thunder. */
public final class WindField {
    private static final double TAU = Math.PI * 2D;

    private WindField() {}

    public static double strength(long worldSeed, int x, int z, int towerHeight, long gameTime, double thunder) {
        if (!Double.isFinite(thunder)) return 0D;
        // The top 53 mixed bits scaled by 2^-53 give a fraction in [0, 1), which is turned into a
        // phase in radians.
        double phase = (mix(worldSeed) >>> 11) * 0x1.0p-53 * TAU;
        double phase2 = (mix(worldSeed ^ 0x6a09e667f3bcc909L) >>> 11) * 0x1.0p-53 * TAU;
        double slow = Math.sin(TAU * Math.floorMod(gameTime, 24_000L) / 24_000D + x * 0.0021D + z * 0.0017D + phase);
        double gust = Math.sin(TAU * Math.floorMod(gameTime, 3_600L) / 3_600D + x * 0.007D - z * 0.005D + phase2);
        double height = Math.clamp(towerHeight, 0, 48) / 48D;
        // Finite inputs always land between 0.54 and 1.50; for example, a tower height of 24 adds
        // 0.22 × 0.5 = 0.11.
        return Math.clamp(0.72D + 0.12D * slow + 0.06D * gust + 0.22D * height + 0.38D * Math.clamp(thunder, 0D, 1D), 0D, 2D);
    }

    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4_658_895_280_553_007_687L;
        value = (value ^ (value >>> 27)) * -7_723_592_293_110_705_685L;
        return value ^ (value >>> 31);
    }
}
