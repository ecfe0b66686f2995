// Stand-in for Minecraft's RandomSource: a source of random numbers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new JavaRandom(new Random()); }
    static RandomSource create(long seed) { return new JavaRandom(new Random(seed)); }

    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();
    void setSeed(long seed);

    default int nextInt(int min, int maxExclusive) { return min + nextInt(maxExclusive - min); }
    default int nextIntBetweenInclusive(int min, int max) { return min + nextInt(max - min + 1); }
    default double triangle(double mean, double spread) { return mean + spread * (nextDouble() - nextDouble()); }

    record JavaRandom(Random random) implements RandomSource {
        public int nextInt() { return random.nextInt(); }
        public int nextInt(int bound) { return random.nextInt(bound); }
        public long nextLong() { return random.nextLong(); }
        public boolean nextBoolean() { return random.nextBoolean(); }
        public float nextFloat() { return random.nextFloat(); }
        public double nextDouble() { return random.nextDouble(); }
        public double nextGaussian() { return random.nextGaussian(); }
        public void setSeed(long seed) { random.setSeed(seed); }
    }
}
