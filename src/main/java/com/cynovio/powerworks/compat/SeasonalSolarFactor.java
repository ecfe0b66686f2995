/*
 * Supplies a solar multiplier and the reason for it at a block position. It uses a lazily chosen
 * provider: the Serene Seasons adapter when that mod is loaded and the adapter constructs, and
 * otherwise a lambda that returns 1.0 with a status. The provider is cached in a volatile field
 * with double-checked locking. If the adapter throws while sampling, it is replaced once by a
 * permanent neutral provider, so every fallback path yields factor 1.0.
 */
package com.cynovio.powerworks.compat;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Optional Serene Seasons tuning; neutral whenever the mod or its data is unavailable. */
public final class SeasonalSolarFactor {
    private static final Logger LOGGER = LoggerFactory.getLogger("powerworks/seasonal-solar");
    private static volatile Provider provider;

    private SeasonalSolarFactor() {
    }

    public static double factor(ServerLevel level, BlockPos pos) {
        return inspect(level, pos).factor();
    }

    public static Sample inspect(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return Sample.neutral(Status.NO_WORLD);
        final Provider selected = provider();
        try {
            return selected.sample(level, pos);
        } catch (LinkageError | RuntimeException failure) {
            synchronized (SeasonalSolarFactor.class) {
                // Only a thread that sees the failed provider still installed swaps it out, so
                // concurrent failures log a single warning.
                if (provider == selected) {
                    provider = (world, position) -> Sample.neutral(Status.API_UNAVAILABLE);
                    LOGGER.warn("Optional Serene Seasons solar integration is unavailable; using neutral solar factor",
                            failure);
                }
            }
            return Sample.neutral(Status.API_UNAVAILABLE);
        }
    }

    private static Provider provider() {
        Provider selected = provider;
        // This fast path reads the volatile field without locking, and the re-check under the lock
        // keeps two threads from both choosing a provider.
        if (selected != null) return selected;
        synchronized (SeasonalSolarFactor.class) {
            if (provider == null) {
                if (!FabricLoader.getInstance().isModLoaded("sereneseasons")) {
                    provider = (level, pos) -> Sample.neutral(Status.MOD_ABSENT);
                } else {
                    try {
                        provider = new SereneSeasonsSolarAdapter();
                        LOGGER.info("Optional Serene Seasons solar integration enabled (calendar curve, neutral tropical biomes)");
                    } catch (LinkageError | RuntimeException failure) {
                        provider = (level, pos) -> Sample.neutral(Status.API_UNAVAILABLE);
                        LOGGER.warn("Cannot load optional Serene Seasons solar integration; using neutral solar factor",
                                failure);
                    }
                }
            }
            return provider;
        }
    }

    interface Provider {
        Sample sample(ServerLevel level, BlockPos pos);
    }

    public enum Status {
        ACTIVE,
        MOD_ABSENT,
        NO_WORLD,
        API_NOT_READY,
        API_UNAVAILABLE,
        DIMENSION_DISABLED,
        CHUNK_UNLOADED,
        BIOME_BLACKLISTED,
        TROPICAL,
        INVALID_CALENDAR
    }

    public record Sample(double factor, Status status) {
        static Sample neutral(Status status) {
            return new Sample(1.0, status);
        }
    }
}
