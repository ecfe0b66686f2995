// Stand-in for Minecraft's Mth: math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static long lfloor(double v) { return (long) Math.floor(v); }
    public static float frac(float v) { return v - floor(v); }
    public static double frac(double v) { return v - lfloor(v); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
}
