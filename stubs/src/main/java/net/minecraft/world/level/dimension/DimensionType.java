// Stand-in for Minecraft's DimensionType: fixed traits of a dimension (sky light, heat, vertical extent).
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, int minY, int height) {
    public static final DimensionType DEFAULT_OVERWORLD = new DimensionType(true, false, false, -64, 384);
    public static final DimensionType DEFAULT_NETHER = new DimensionType(false, true, true, 0, 256);
    public static final DimensionType DEFAULT_END = new DimensionType(false, false, false, 0, 256);
}
