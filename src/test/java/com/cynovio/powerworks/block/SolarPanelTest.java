/*
 * Compares a solar panel's output each tick with SolarGeneration.outputPerTick, fed the current
 * day time and the rain, thunder, sky and season factors the test sets. It also checks how panels
 * and panel racks join through their block-state properties. The generated helper advances one
 * tick and reads the panel's generated metric. The expected helper recomputes the formula from the
 * level's day time, so both see the same daylight. A battery beside each layout takes the output.
 */
package com.cynovio.powerworks.block;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.compat.SeasonalSolarFactor;
import com.cynovio.powerworks.generation.SolarGeneration;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static com.cynovio.powerworks.network.PowerNetworkController.SOLAR_PEAK_OUTPUT;
import static org.junit.jupiter.api.Assertions.*;

class SolarPanelTest {
    private static final BlockPos PANEL = new BlockPos(0, 65, 0);

    @Test
    void panelOutputFollowsDaylightSkyRainThunderAndSeason() {
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.SOLAR_PANEL, PANEL);
            scene.place(Powerworks.BATTERY, PANEL.east());
            PowerNodeBlockEntity panel = scene.entity(PANEL);
            // The season factor is read once and reused by every expectation in the test.
            double season = SeasonalSolarFactor.factor(scene.level, PANEL);

            // Clear weather and an open sky give rain and thunder factors of 0 and a sky factor of
            // 1.
            assertEquals(expected(scene, 0, 0, 1, season), generated(scene, panel));
            assertTrue(panel.solarConditions().sampled());
            assertEquals(season, panel.solarConditions().seasonFactor());

            // Starts rain without thunder, so a rain factor of 1 enters the formula.
            scene.level.setWeatherParameters(0, 6000, true, false);
            long rain = generated(scene, panel);
            assertEquals(expected(scene, 1, 0, 1, season), rain);
            scene.level.setWeatherParameters(0, 6000, true, true);
            long thunder = generated(scene, panel);
            assertEquals(expected(scene, 1, 1, 1, season), thunder);
            // Thunder cuts output further than rain alone but does not stop it.
            assertTrue(0 < thunder && thunder < rain);

            // Clears the weather again so only the sky factor changes below.
            scene.level.setWeatherParameters(6000, 0, false, false);
            // Stone three blocks up shades the panel completely, giving zero output and zero sky
            // exposure.
            scene.level.setBlock(PANEL.above(3), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(0, generated(scene, panel));
            assertEquals(0.0, panel.solarConditions().skyExposure());
            // Glass in the same place lets full light through again.
            scene.level.setBlock(PANEL.above(3), Blocks.GLASS.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(expected(scene, 0, 0, 1, season), generated(scene, panel));

            // 18000 is midnight on the Minecraft day clock, where daylight gives no output.
            scene.level.setDayTime(18000L);
            assertEquals(0, generated(scene, panel));
        }
    }

    @Test
    void panelsJoinSidewaysAndRacksOnlyBesideRacksFacingTheSameWay() {
        try (Scene scene = new Scene()) {
            // A row of two panels feeding one battery, and a row of two north racks with an east rack beside them.
            BlockPos panel = new BlockPos(1, 65, 0), rack = new BlockPos(1, 65, 3);
            scene.place(Powerworks.SOLAR_PANEL, panel);
            scene.place(Powerworks.SOLAR_PANEL, panel.east());
            scene.place(Powerworks.BATTERY, panel.east(2));
            scene.place(Powerworks.LV_CABLE, panel.north());
            // The west rack faces east, while the others take the default placement, so it differs
            // from its neighbours.
            scene.place(scene.player, Powerworks.SOLAR_PANEL_RACK, rack.west(), Direction.EAST);
            scene.place(Powerworks.SOLAR_PANEL_RACK, rack);
            scene.place(Powerworks.SOLAR_PANEL_RACK, rack.east());
            scene.place(Powerworks.BATTERY, rack.east(2));

            // Sides are listed north, east, south, west. The first panel joins only its panel
            // neighbour to the east, not the cable to its north, and the second joins only back
            // west, not the battery.
            assertEquals(java.util.List.of(false, true, false, false), sides(scene, panel));
            assertEquals(java.util.List.of(false, false, false, true), sides(scene, panel.east()));
            // The cable north of the panel still connects to it, with a low connection.
            assertEquals(ConnectedCableBlock.Connection.LOW, scene.state(panel.north()).getValue(ConnectedCableBlock.property(Direction.SOUTH)));
            assertFalse(scene.state(rack).getValue(SolarPanelRackBlock.LEFT));
            assertTrue(scene.state(rack).getValue(SolarPanelRackBlock.RIGHT));
            assertTrue(scene.state(rack.east()).getValue(SolarPanelRackBlock.LEFT));
            assertFalse(scene.state(rack.east()).getValue(SolarPanelRackBlock.RIGHT));
            // The east-facing rack joins neither neighbour.
            assertFalse(scene.state(rack.west()).getValue(SolarPanelRackBlock.LEFT)
                    || scene.state(rack.west()).getValue(SolarPanelRackBlock.RIGHT));

            scene.tick(1);
            long each = scene.<PowerNodeBlockEntity>entity(panel).metrics().generated();
            assertTrue(each > 0);
            // Both joined panels' output lands in the one battery, twice one panel's generated
            // amount.
            assertEquals(2 * each, scene.<PowerNodeBlockEntity>entity(panel.east(2)).energy().stored());
            // The east-facing rack is not joined, so only the two north racks reach their battery.
            assertEquals(2 * each, scene.<PowerNodeBlockEntity>entity(rack.east(2)).energy().stored());

            // Breaking one panel clears the join flag on the panel beside it.
            scene.destroy(scene.player, panel.east());
            assertFalse(scene.state(panel).getValue(ConnectedSolarPanelBlock.EAST));
        }
    }

    /** Output of the panel in the next tick. */
    private static long generated(Scene scene, PowerNodeBlockEntity panel) {
        scene.tick(1);
        return panel.metrics().generated();
    }

    private static long expected(Scene scene, double rain, double thunder, double sky, double season) {
        return SolarGeneration.outputPerTick(SOLAR_PEAK_OUTPUT, SolarGeneration.daylightFactor(scene.level.getDayTime()),
                rain, thunder, sky, season);
    }

    private static java.util.List<Boolean> sides(Scene scene, BlockPos pos) {
        var state = scene.state(pos);
        return java.util.List.of(state.getValue(ConnectedSolarPanelBlock.NORTH), state.getValue(ConnectedSolarPanelBlock.EAST),
                state.getValue(ConnectedSolarPanelBlock.SOUTH), state.getValue(ConnectedSolarPanelBlock.WEST));
    }
}
