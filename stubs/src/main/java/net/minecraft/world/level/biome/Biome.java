// Stand-in for Minecraft's Biome: a place's climate (the mod reads biomes only through their tags).
package net.minecraft.world.level.biome;

public class Biome {
    public Biome(float temperature, boolean hasPrecipitation) {}
}
