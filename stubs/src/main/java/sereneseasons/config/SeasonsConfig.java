// Stand-in for Serene Seasons' season config: sub-season length in days and the dimensions that have seasons.
package sereneseasons.config;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class SeasonsConfig {
    public int dayDuration = 24_000;
    public int subSeasonDuration = 8;
    public int startingSubSeason = 1;
    public final Set<String> whitelistedDimensions = new HashSet<>(Set.of("minecraft:overworld"));

    public boolean isDimensionWhitelisted(ResourceKey<Level> dimension) {
        return this.whitelistedDimensions.contains(dimension.identifier().toString());
    }
}
