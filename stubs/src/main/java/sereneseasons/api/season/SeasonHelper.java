// Stand-in for Serene Seasons' SeasonHelper: season queries for levels and biomes.
package sereneseasons.api.season;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public final class SeasonHelper {
    public static final TagKey<Biome> TROPICAL_BIOMES =
            TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("sereneseasons", "tropical_biomes"));

    /** Null until Serene Seasons has initialised. */
    public static ISeasonDataProvider dataProvider;

    private SeasonHelper() {
    }

    public interface ISeasonDataProvider {
        ISeasonState getServerSeasonState(Level level);
    }

    /**
     * Client levels also get the server state here, unlike Serene Seasons, which reads a separate
     * client season state.
     */
    public static ISeasonState getSeasonState(Level level) {
        return dataProvider == null ? null : dataProvider.getServerSeasonState(level);
    }

    public static boolean usesTropicalSeasons(Holder<Biome> biome) {
        return biome.is(TROPICAL_BIOMES);
    }
}
