/*
 * Tests an HV electric heater that heats a compact refinery from the Pumps and Pistons library.
 * Energy flows from an LV battery through a step-up transformer into the heater's back port, and
 * the heater draws only on ticks when the refinery advances a batch step. The tests check the
 * heater's status key and RUNNING state, the refinery's batch step and crude level, and the exact
 * battery charge. They also cover the sneaking-use meter message, plain-use toggling, and refusing
 * LV power or a refinery that faces the wrong way.
 */
package com.cynovio.powerworks.industry;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.testing.Scene;
import dev.rosenvik.pumpsandpistons.PumpsAndPistons;
import dev.rosenvik.pumpsandpistons.block.entity.CompactRefineryBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ElectricHeaterTest {
    /**
     * The four positions form an eastward row: battery, transformer, heater, refinery.
     */
    private static final BlockPos BATTERY = new BlockPos(-2, 65, 0);
    private static final BlockPos STEP_UP = new BlockPos(-1, 65, 0);
    private static final BlockPos HEATER = new BlockPos(0, 65, 0);
    private static final BlockPos REFINERY = new BlockPos(1, 65, 0);

    @Test
    void heaterDrawsHvForEachRefineryStepShowsItsMeterAndUseTogglesIt() {
        try (Scene scene = new Scene()) {
            PowerNodeBlockEntity battery = scene.battery(BATTERY, 65_536);
            scene.place(scene.player, Powerworks.STEP_UP_TRANSFORMER, STEP_UP, Direction.EAST);
            scene.place(scene.player, Powerworks.ELECTRIC_HEATER, HEATER, Direction.EAST);
            scene.place(scene.player, PumpsAndPistons.COMPACT_REFINERY, REFINERY, Direction.EAST);
            ElectricHeaterBlockEntity heater = scene.entity(HEATER);
            CompactRefineryBlockEntity refinery = scene.entity(REFINERY);
            scene.tick(2);
            assertEquals("refinery_idle", heater.statusKey());
            // With no crude in the refinery, the heater takes nothing from the battery.
            assertEquals(65_536, battery.energy().stored());

            refinery.insertCrude(100);
            scene.tick(5);
            assertEquals("running", heater.statusKey());
            assertTrue(scene.state(HEATER).getValue(ElectricHeaterBlock.RUNNING));
            // Each tick after the crude goes in advances the refinery one batch step, giving five
            // steps in five ticks.
            assertEquals(5, refinery.batchStep());
            // 16 a step, plus the transformer's 5 % loss.
            assertEquals(65_536 - 5 * 17, battery.energy().stored());

            scene.use(HEATER, true);
            // The meter message's arguments hold the status component at index 0 and the heater's
            // demand at index 3.
            Component meter = scene.player.getSystemMessages().getLast();
            assertEquals("message.powerworks.heater_status", Scene.key(meter));
            Object[] args = Scene.args(meter);
            assertEquals("status.powerworks.heater.running", Scene.key((Component) args[0]));
            assertEquals(ElectricHeaterBlockEntity.DEMAND, args[3]);

            scene.use(HEATER, false);
            assertEquals("message.powerworks.heater_disabled", Scene.lastKey(scene.player));
            // Three ticks let the stop take effect before the step and the charge are sampled. The
            // next three ticks must change neither.
            scene.tick(3);
            int step = refinery.batchStep();
            long stored = battery.energy().stored();
            scene.tick(3);
            assertEquals("disabled", heater.statusKey());
            assertFalse(scene.state(HEATER).getValue(ElectricHeaterBlock.RUNNING));
            assertEquals(step, refinery.batchStep());
            assertEquals(stored, battery.energy().stored());

            // On again, it heats the rest of the ten-step batch, then draws nothing while the refinery idles.
            scene.use(HEATER, false);
            // A batch is ten steps, so 10 − step more ticks finish it. The crude level drops to 0
            // and exactly 17 is drawn per remaining step.
            scene.tick(10 - step);
            assertEquals(0, refinery.crudeMl());
            assertEquals(stored - (10 - step) * 17, battery.energy().stored());
            // The extra tick finds the refinery idle and draws nothing more.
            scene.tick(1);
            assertEquals("refinery_idle", heater.statusKey());
            assertEquals(stored - (10 - step) * 17, battery.energy().stored());
        }
    }

    @Test
    void heaterTakesNoLvAndNeedsARefineryFacingItsWay() {
        try (Scene scene = new Scene()) {
            // The battery sits right at the heater's HV back port: the tiers do not link.
            scene.battery(STEP_UP, 65_536);
            scene.place(scene.player, Powerworks.ELECTRIC_HEATER, HEATER, Direction.EAST);
            scene.place(scene.player, PumpsAndPistons.COMPACT_REFINERY, REFINERY, Direction.EAST);
            ElectricHeaterBlockEntity heater = scene.entity(HEATER);
            ((CompactRefineryBlockEntity) scene.entity(REFINERY)).insertCrude(100);
            scene.tick(5);
            assertEquals("no_power", heater.statusKey());
            // Without HV power, the crude sits unheated at batch step 0.
            assertEquals(0, ((CompactRefineryBlockEntity) scene.entity(REFINERY)).batchStep());

            scene.destroy(scene.player, REFINERY);
            // The refinery is replaced facing north instead of east, and the heater stops treating
            // it as its refinery.
            scene.place(scene.player, PumpsAndPistons.COMPACT_REFINERY, REFINERY, Direction.NORTH);
            scene.tick(2);
            assertEquals("no_refinery", heater.statusKey());
        }
    }
}
