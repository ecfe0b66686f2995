// Stand-in for Minecraft's DimensionType: fixed traits of a dimension (sky light, vertical extent).
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, int minY, int height) {
    public static final DimensionType DEFAULT_OVERWORLD = new DimensionType(true, -64, 384);
}
