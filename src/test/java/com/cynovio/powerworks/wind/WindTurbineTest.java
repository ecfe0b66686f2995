/*
 * Builds wind turbine setups in a Scene world, which each test closes when it ends, and checks
 * what the turbine entity and its base report after ticks run. A helper stacks a base, seven tower
 * segments and a small turbine. The first test links the base to a battery through HV cable and a
 * step-down transformer, then brakes the rotor with redstone. The other two break the tower, block
 * the rotor disc, shade the wind samples and shorten the tower, and check each result by status,
 * exposure or height.
 */
package com.cynovio.powerworks.wind;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WindTurbineTest {
    /**
     * Every position sits at y 65; the cable, the transformer and the battery follow BASE
     * southward at z 1, 2 and 3.
     */
    private static final BlockPos BASE = new BlockPos(0, 65, 0);
    // A small turbine needs a tower of eight: seven segments, the turbine on the eighth.
    private static final BlockPos TURBINE = BASE.above(8);
    private static final BlockPos BATTERY = new BlockPos(0, 65, 3);

    @Test
    void turbineOnItsTowerFeedsHvAndTheBrakeStopsIt() {
        try (Scene scene = new Scene()) {
            WindTurbineBlockEntity turbine = tower(scene);
            scene.place(scene.player, Powerworks.HV_CABLE, new BlockPos(0, 65, 1), Direction.SOUTH);
            scene.place(scene.player, Powerworks.STEP_DOWN_TRANSFORMER, new BlockPos(0, 65, 2), Direction.SOUTH);
            scene.place(scene.player, Powerworks.BATTERY, BATTERY, Direction.SOUTH);
            PowerNodeBlockEntity base = scene.entity(BASE);
            PowerNodeBlockEntity battery = scene.entity(BATTERY);
            // Forty ticks run before any reading, so generation and battery charge are checked
            // only after the network has run.
            scene.tick(40);
            assertEquals(WindValidation.Status.GENERATING, turbine.lastStatus());
            // Exposure 1.0 means none of the twelve samples is shaded; height 8 counts from the
            // base block up to the turbine.
            assertEquals(1.0, turbine.lastExposure());
            assertEquals(8, turbine.lastTowerHeight());
            assertTrue(base.metrics().generated() > 0);
            assertTrue(battery.energy().stored() > 0);

            // Using the base answers the player with the wind meter message, whose key
            // Scene.lastKey reads back.
            scene.use(BASE, true);
            assertEquals("message.powerworks.wind_meter", Scene.lastKey(scene.player));

            // A redstone block on the nacelle applies the brake.
            scene.place(scene.player, Blocks.REDSTONE_BLOCK, TURBINE.above(), Direction.NORTH);
            // The BRAKED property is already set when the block is placed, before any tick runs.
            assertTrue(scene.state(TURBINE).getValue(WindTurbineBlock.BRAKED));
            // Two ticks let the brake settle before the battery baseline is taken; the ten ticks
            // after it must leave that baseline unchanged.
            scene.tick(2);
            long stopped = battery.energy().stored();
            scene.tick(10);
            assertEquals(WindValidation.Status.BRAKED, turbine.lastStatus());
            assertEquals(0, base.metrics().generated());
            assertEquals(stopped, battery.energy().stored());

            // Breaking the redstone block releases the brake; the status only has to leave BRAKED,
            // not return to GENERATING.
            scene.destroy(scene.player, TURBINE.above());
            scene.tick(10);
            assertFalse(scene.state(TURBINE).getValue(WindTurbineBlock.BRAKED));
            assertNotEquals(WindValidation.Status.BRAKED, turbine.lastStatus());
        }
    }

    @Test
    void turbineNeedsAWholeTowerAClearRotorDiscAndOpenAir() {
        try (Scene scene = new Scene()) {
            WindTurbineBlockEntity turbine = tower(scene);
            scene.tick(1);
            assertEquals(1.0, turbine.lastExposure());

            // Removing the segment at height 3 splits the tower, and the base reports TOWER_GAP
            // through its windStatus string.
            scene.destroy(scene.player, BASE.above(3));
            scene.tick(1);
            assertEquals("TOWER_GAP", ((PowerNodeBlockEntity) scene.entity(BASE)).windStatus());
            scene.place(scene.player, Powerworks.WIND_TURBINE_TOWER, BASE.above(3), Direction.NORTH);

            // A block hung on the tower's south side sits in the rotor disc.
            scene.use(scene.player, BASE.above(5), Direction.SOUTH, new ItemStack(Blocks.STONE), false);
            scene.tick(1);
            assertEquals(WindValidation.Status.OBSTRUCTED, turbine.lastStatus());
            scene.destroy(scene.player, BASE.above(5).south());

            // A column four blocks east shades one of the twelve exposure samples...
            for (int y = 65; y <= 73; y++) scene.place(scene.player, Powerworks.WIND_TURBINE_TOWER, new BlockPos(4, y, 0), Direction.NORTH);
            // The column spans y 65 to 73 and so reaches this turbine's height (65 + 8); it shades
            // one sample, which drops exposure to 11/12 ≈ 0.9167 without obstructing.
            scene.tick(1);
            assertNotEquals(WindValidation.Status.OBSTRUCTED, turbine.lastStatus());
            assertEquals(11 / 12.0, turbine.lastExposure(), 1e-9);
            // ...and a turbine on it turns a rotor that overlaps this one.
            scene.place(scene.player, Powerworks.WIND_TURBINE_SMALL, new BlockPos(4, 74, 0), Direction.NORTH);
            // The second turbine stands at y 74, on top of the column, four blocks east of this
            // one and one block higher.
            scene.tick(1);
            assertEquals(WindValidation.Status.OBSTRUCTED, turbine.lastStatus());
        }
    }

    @Test
    void turbineOnTooShortATowerStaysIdle() {
        try (Scene scene = new Scene()) {
            scene.place(scene.player, Powerworks.WIND_TURBINE_BASE, BASE, Direction.NORTH);
            // With only three segments, the medium turbine sits at height 4, and that is the tower
            // height reported.
            for (int height = 1; height < 4; height++) scene.place(scene.player, Powerworks.WIND_TURBINE_TOWER, BASE.above(height), Direction.NORTH);
            scene.place(scene.player, Powerworks.WIND_TURBINE_MEDIUM, BASE.above(4), Direction.NORTH);
            scene.tick(1);
            WindTurbineBlockEntity turbine = scene.entity(BASE.above(4));
            assertEquals(WindValidation.Status.TOO_SHORT, turbine.lastStatus());
            assertEquals(4, turbine.lastTowerHeight());
            assertEquals("TOO_SHORT", ((PowerNodeBlockEntity) scene.entity(BASE)).windStatus());
        }
    }

    /** Base, seven tower segments and a small turbine facing south, placed by Alex looking north. */
    private static WindTurbineBlockEntity tower(Scene scene) {
        scene.place(scene.player, Powerworks.WIND_TURBINE_BASE, BASE, Direction.NORTH);
        for (int height = 1; height < 8; height++) scene.place(scene.player, Powerworks.WIND_TURBINE_TOWER, BASE.above(height), Direction.NORTH);
        scene.place(scene.player, Powerworks.WIND_TURBINE_SMALL, TURBINE, Direction.NORTH);
        return scene.entity(TURBINE);
    }
}
