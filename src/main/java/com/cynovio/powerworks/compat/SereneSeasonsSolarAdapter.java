/*
 * Computes the Serene Seasons solar factor for a position through a chain of guards, each
 * returning a neutral 1.0 with its own status. The guards check API readiness, the dimension
 * whitelist, a loaded chunk, the blacklisted biome tag, tropical biomes, the season state and
 * finally calendar consistency. Only when all of them pass does SeasonalSolarCurve produce a
 * factor from the current tick within the season cycle.
 */
package com.cynovio.powerworks.compat;

import com.cynovio.powerworks.generation.SeasonalSolarCurve;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

import sereneseasons.api.season.ISeasonState;
import sereneseasons.api.season.SeasonHelper;
import sereneseasons.init.ModConfig;

final class SereneSeasonsSolarAdapter implements SeasonalSolarFactor.Provider {
    private static final TagKey<Biome> BLACKLISTED_BIOMES = TagKey.create(
            Registries.BIOME,
            Identifier.fromNamespaceAndPath("sereneseasons", "blacklisted_biomes"));

    @Override
    public SeasonalSolarFactor.Sample sample(ServerLevel level, BlockPos pos) {
        if (ModConfig.seasons == null || SeasonHelper.dataProvider == null) {
            return SeasonalSolarFactor.Sample.neutral(SeasonalSolarFactor.Status.API_NOT_READY);
        }
        if (!ModConfig.seasons.isDimensionWhitelisted(level.dimension())) {
            return SeasonalSolarFactor.Sample.neutral(SeasonalSolarFactor.Status.DIMENSION_DISABLED);
        }

        // Only already-loaded chunks are sampled; nothing is loaded here.
        final var chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) return SeasonalSolarFactor.Sample.neutral(SeasonalSolarFactor.Status.CHUNK_UNLOADED);

        final Holder<Biome> biome = level.getBiome(pos);
        if (biome.is(BLACKLISTED_BIOMES)) {
            return SeasonalSolarFactor.Sample.neutral(SeasonalSolarFactor.Status.BIOME_BLACKLISTED);
        }
        if (SeasonHelper.usesTropicalSeasons(biome)) {
            return SeasonalSolarFactor.Sample.neutral(SeasonalSolarFactor.Status.TROPICAL);
        }
        final ISeasonState state = SeasonHelper.getSeasonState(level);
        if (state == null) return SeasonalSolarFactor.Sample.neutral(SeasonalSolarFactor.Status.API_NOT_READY);

        // The durations come from the season state, while the sub-season day count comes from
        // config, so the check below catches any disagreement between them.
        final long day = state.getDayDuration();
        final long subSeason = state.getSubSeasonDuration();
        final long cycle = state.getCycleDuration();
        final long cycleTick = state.getSeasonCycleTicks();
        // Accepts only a calendar where the day length times the configured sub-season days equals
        // the sub-season length and twelve sub-seasons make one cycle. For example, 24000-tick
        // days with 8-day sub-seasons give 192000 ticks per sub-season and a 2304000-tick cycle.
        if (day <= 0L || subSeason <= 0L || cycleTick < 0L
                || day * ModConfig.seasons.subSeasonDuration != subSeason
                || subSeason * 12L != cycle) {
            return SeasonalSolarFactor.Sample.neutral(SeasonalSolarFactor.Status.INVALID_CALENDAR);
        }
        return new SeasonalSolarFactor.Sample(SeasonalSolarCurve.factor(cycleTick, cycle), SeasonalSolarFactor.Status.ACTIVE);
    }
}
