/*
 * Tests the drainage planner item against a water pump in a test Scene. A click on the pump
 * selects it. Two clicks under water then set opposite corners of the pump's drainage area, and a
 * sneaking click on the pump clears the area. The helpers pool, plan and clickPump put the player
 * in fixed spots and return the last message key, so each step is checked by the key it produced.
 * The tests cover the area surviving a chunk reload and being drained, the width and intake
 * limits, clashes with hoses, and selections expiring after 1200 ticks or when the server stops.
 */
package com.cynovio.powerworks.water;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.cynovio.powerworks.water.WaterPumpTest.PUMP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DrainagePlannerTest {
    /** A 3 x 3 pool one block deep in front of the pump, around its intake (0, 65, -1). */
    static void pool(Scene scene) {
        // Fills x -1..1 by z -3..-1 at y 65, nine sources in all, so the pump's intake at (0, 65,
        // -1) lies on the row nearest the pump. Flag 3 updates neighbours and sends the change to
        // clients.
        for (int x = -1; x <= 1; x++) {
            for (int z = -3; z <= -1; z++) scene.level.setBlock(new BlockPos(x, 65, z), Blocks.WATER.defaultBlockState(), 3);
        }
    }

    /** The player stands above {@code water} and clicks the floor under it with the planner; the aim passes the surface. */
    static String plan(Scene scene, ItemStack planner, BlockPos water) {
        scene.player.clearMessages();
        scene.player.setPos(water.getX() + 0.5, 66, water.getZ() + 0.5);
        // The block clicked is the floor below the water, but the corner the tests expect is the
        // water block itself: plan(..., (1, 65, -1)) clicks (1, 64, -1) and yields a corner at y
        // 65.
        scene.use(scene.player, water.below(), Direction.UP, planner, false);
        // Only the last key is returned, so earlier messages from the same click go unchecked.
        return Scene.lastKey(scene.player);
    }

    static String clickPump(Scene scene, ItemStack planner, boolean sneaking) {
        scene.player.clearMessages();
        // A fixed spot beside the pool from which the pump at (0, 65, 0) is clicked on its top
        // face.
        scene.player.setPos(2.5, 65, -2.5);
        scene.use(scene.player, PUMP, Direction.UP, planner, sneaking);
        return Scene.lastKey(scene.player);
    }

    @Test
    void plannerSetsThePumpsAreaWhichIsSavedWithThePumpAndDrainsEverySourceOnceEnabled() {
        try (Scene scene = new Scene()) {
            pool(scene);
            scene.place(Powerworks.WATER_PUMP, PUMP);
            scene.battery(PUMP.south(), 1000);
            ItemStack planner = new ItemStack(Powerworks.DRAINAGE_PLANNER);
            assertEquals("message.powerworks.drainage_planner.pump", clickPump(scene, planner, false));
            assertEquals("message.powerworks.drainage_planner.first", plan(scene, planner, new BlockPos(1, 65, -1)));
            assertEquals("message.powerworks.drainage_planner.ready", plan(scene, planner, new BlockPos(-1, 65, -3)));
            WaterPumpBlockEntity pump = scene.entity(PUMP);
            // The corners may come in either order: (1, 65, -1) then (-1, 65, -3) still gives the
            // minimum (-1, 65, -3) first and the maximum (1, 65, -1) second.
            assertEquals(new BoundedDrainageJob.Bounds(new BoundedDrainageJob.Point(-1, 65, -3), new BoundedDrainageJob.Point(1, 65, -1)),
                    pump.areaJob().bounds());
            // Setting the area leaves the pump switched off, while a newly placed pump starts
            // enabled, so draining waits for the toggle below.
            assertFalse(scene.state(PUMP).getValue(WaterPumpBlock.ENABLED));

            // Saved with the pump: the chunk goes to disk and comes back, the area with it (the pump still off).
            scene.level.unloadChunk(0, 0);
            // The pump is fetched again because reloading the chunk builds a new block entity.
            scene.level.loadChunk(0, 0);
            pump = scene.entity(PUMP);
            assertEquals(WaterPumpBlockEntity.Mode.AREA, pump.mode());
            // 3 wide, 1 high and 3 deep gives 9 blocks.
            assertEquals(9, pump.areaJob().bounds().volume());
            scene.tick(40);
            assertEquals(0, pump.waterMl());

            // The plain use switches the pump on; 300 ticks is given for all nine sources.
            scene.use(PUMP, false);
            scene.tick(300);
            // 9000 ml is one 1000 ml bucket per source, and the battery pays ENERGY_PER_SOURCE
            // once for each of the nine.
            assertEquals(9000, pump.waterMl());
            assertEquals(BoundedDrainageJob.State.DONE, pump.areaJob().state());
            for (int x = -1; x <= 1; x++) {
                for (int z = -3; z <= -1; z++) assertTrue(scene.state(new BlockPos(x, 65, z)).isAir());
            }
            assertEquals(1000 - 9 * BoundedDrainageJob.ENERGY_PER_SOURCE, scene.<PowerNodeBlockEntity>entity(PUMP.south()).energy().stored());

            // Sneaking with the planner on the pump removes its area altogether, leaving no job.
            assertEquals("message.powerworks.drainage_planner.cleared", clickPump(scene, planner, true));
            assertNull(pump.areaJob());
        }
    }

    @Test
    void plannerRefusesAreasWiderThanSixteenOrNotHoldingTheIntake() {
        try (Scene scene = new Scene()) {
            // Seventeen sources from x -8 to 8 along z -1, one more than the widest area allowed.
            for (int x = -8; x <= 8; x++) scene.level.setBlock(new BlockPos(x, 65, -1), Blocks.WATER.defaultBlockState(), 3);
            scene.place(Powerworks.WATER_PUMP, PUMP);
            ItemStack planner = new ItemStack(Powerworks.DRAINAGE_PLANNER);
            clickPump(scene, planner, false);
            assertEquals("message.powerworks.drainage_planner.first", plan(scene, planner, new BlockPos(-8, 65, -1)));
            // The first corner stays set through refusals. From x -8, x 8 spans 17 blocks and is
            // too wide. x -1 is narrow enough but leaves the intake at x 0 outside. x 7 spans
            // exactly 16 and holds the intake, so width counts both ends and 16 is allowed.
            assertEquals("message.powerworks.drainage_planner.too_wide", plan(scene, planner, new BlockPos(8, 65, -1)));
            assertEquals("message.powerworks.drainage_planner.intake_direct_outside", plan(scene, planner, new BlockPos(-1, 65, -1)));
            assertEquals("message.powerworks.drainage_planner.ready", plan(scene, planner, new BlockPos(7, 65, -1)));
            assertEquals(16, scene.<WaterPumpBlockEntity>entity(PUMP).areaJob().bounds().width());
        }
    }

    @Test
    void anAreaRefusesOutletsInsideItAndTankInletsAndAnInletHoseDropsIt() {
        try (Scene scene = new Scene()) {
            pool(scene);
            scene.place(Powerworks.WATER_PUMP, PUMP);
            // The tank at (-2, 65, 0) lies outside the area, west of the pump.
            BlockPos tank = new BlockPos(-2, 65, 0);
            scene.place(Powerworks.WATER_TANK, tank);
            ItemStack planner = new ItemStack(Powerworks.DRAINAGE_PLANNER);
            clickPump(scene, planner, false);
            plan(scene, planner, new BlockPos(1, 65, -1));
            assertEquals("message.powerworks.drainage_planner.ready", plan(scene, planner, new BlockPos(-1, 65, -3)));

            // From the middle of the pool the player can reach both the pump's sockets and the
            // floor blocks.
            scene.player.setPos(0.5, 65, -2.5);
            ItemStack hoses = new ItemStack(Powerworks.WATER_HOSE, 4);
            // A hose end is the block next to the clicked face. Clicking the top of (1, 64, -2)
            // names (1, 65, -2), which is inside the area, and an outlet may not be there.
            assertEquals("message.powerworks.water_hose.area_outlet_inside",
                    WaterHoseAndTankTest.hose(scene, hoses, Direction.EAST, new BlockPos(1, 64, -2), Direction.UP).getLast());
            // While the pump drains an area, a tank may not become its inlet, and this refusal
            // keeps the pump in AREA mode.
            assertEquals("message.powerworks.water_hose.tank_area_inlet",
                    WaterHoseAndTankTest.hose(scene, hoses, Direction.NORTH, tank, Direction.EAST).getLast());
            WaterPumpBlockEntity pump = scene.entity(PUMP);
            assertEquals(WaterPumpBlockEntity.Mode.AREA, pump.mode());
            // An inlet hose to a plain source is accepted and overrides the area: the job is
            // dropped and the pump reports AREA_INVALID.
            assertEquals("message.powerworks.water_hose.connected",
                    WaterHoseAndTankTest.hose(scene, hoses, Direction.NORTH, new BlockPos(-1, 64, -2), Direction.UP).getLast());
            assertNull(pump.areaJob());
            assertEquals(WaterPumpBlockEntity.Status.AREA_INVALID, pump.status());
        }
    }

    @Test
    void selectionsAreDroppedOnceStaleAndWhenTheServerStops() {
        // Both stacks are made outside the scenes so that the same planner stack is carried into
        // the second server.
        ItemStack planner = new ItemStack(Powerworks.DRAINAGE_PLANNER);
        ItemStack hoses = new ItemStack(Powerworks.WATER_HOSE, 4);
        try (Scene scene = new Scene()) {
            pool(scene);
            scene.place(Powerworks.WATER_PUMP, PUMP);
            // Attaching a client lets the test record the payloads the server sends to this
            // player.
            scene.client(scene.player);
            List<CustomPacketPayload> payloads = Scene.payloads(scene.player, CustomPacketPayload.class);
            clickPump(scene, planner, false);
            scene.player.setPos(0.5, 65, -2.5);
            // Clicking the pump's east socket with hoses selects its outlet, which the server
            // announces with an active WaterHoseSelectionPayload.
            scene.use(scene.player, PUMP, Direction.EAST, hoses, false);
            assertTrue(payloads.getLast() instanceof WaterHoseSelectionPayload selection && selection.active());

            // A minute (1200 ticks) after the click, the server tick drops both and tells the client.
            scene.tick(1199);
            // Counting from here isolates the payloads sent on the 1200th tick.
            int sent = payloads.size();
            scene.tick(1);
            // Exactly two payloads: one for the hose selection and one for the planner selection,
            // each with active() false.
            assertEquals(2, payloads.size() - sent);
            assertTrue(payloads.stream().skip(sent).allMatch(payload -> payload instanceof WaterHoseSelectionPayload hose
                    ? !hose.active() : !((DrainageSelectionPayload) payload).active()));
            // With the planner's selection gone, a click under water asks for a pump first.
            assertEquals("message.powerworks.drainage_planner.select_pump", plan(scene, planner, new BlockPos(1, 65, -1)));
            // Selecting again leaves a live selection when this server shuts down.
            clickPump(scene, planner, false);
        }
        // A new server starts without the old server's selection.
        try (Scene scene = new Scene()) {
            pool(scene);
            // The same planner stack in a fresh server has no pump selected.
            assertEquals("message.powerworks.drainage_planner.select_pump", plan(scene, planner, new BlockPos(1, 65, -1)));
        }
    }
}
