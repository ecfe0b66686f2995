package com.cynovio.powerworks.compat;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import org.junit.jupiter.api.Test;
import sereneseasons.api.season.SeasonHelper;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Serene Seasons on its stand-in: 8-day sub-seasons counted from early spring; noon of a day is day * 24,000 + 6,000. */
class SereneSeasonsSolarTest {
    private static final BlockPos PANEL = new BlockPos(0, 65, 0);
    private static final long SUB_SEASON = 8 * 24_000L;
    /** Noon of the first day of mid-summer (sub-season 4) and of mid-winter (sub-season 10). */
    private static final long SUMMER_NOON = 4 * SUB_SEASON + 6_000L;
    private static final long WINTER_NOON = 10 * SUB_SEASON + 6_000L;

    @Test
    void solarOutputFollowsTheSeasonButTropicalBiomesKeepFullSunInWinter() {
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.SOLAR_PANEL, PANEL);
            PowerNodeBlockEntity battery = scene.battery(PANEL.east(), 0);
            // Peak 16 per tick: full in summer, 0.65 of it (rounded down) in winter.
            assertEquals(16, noonOutput(scene, battery, SUMMER_NOON));
            assertEquals(10, noonOutput(scene, battery, WINTER_NOON));

            Holder.Reference<Biome> jungle = new Holder.Reference<>(
                    ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("minecraft", "jungle")),
                    new Biome(0.95F, true));
            jungle.bindTags(List.of(SeasonHelper.TROPICAL_BIOMES));
            scene.level.setBiome(jungle);
            assertEquals(16, noonOutput(scene, battery, WINTER_NOON));
        }
    }

    /** Energy the panel puts into the battery in the tick that runs at {@code noon}. */
    private static long noonOutput(Scene scene, PowerNodeBlockEntity battery, long noon) {
        scene.level.setDayTime(noon - 1);
        long before = battery.energy().stored();
        scene.tick(1);
        return battery.energy().stored() - before;
    }
}
