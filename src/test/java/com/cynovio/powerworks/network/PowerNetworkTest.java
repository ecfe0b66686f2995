/*
 * Tests the power network in a live scene. Blocks are placed in a row, the server is ticked, and
 * battery charge, per-node metrics, lamp light and network bindings are compared with a
 * DistributionSolver result built by hand or with fixed values. Other tests push a level past its
 * ticking-node limit or its pair-authorization limit, fill the network registry so placement is
 * refused, and unload and reload a chunk. After a reload, bindings, charge and control state
 * survive but metric samples start over. press() opens a block's menu with a sneaking use, sends
 * one button and closes the menu so later uses start fresh.
 */
package com.cynovio.powerworks.network;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.access.NetworkBinding;
import com.cynovio.powerworks.access.NetworkRegistry;
import com.cynovio.powerworks.access.NetworkSavedData;
import com.cynovio.powerworks.block.CircuitBreakerBlockEntity;
import com.cynovio.powerworks.block.ElectricLampBlock;
import com.cynovio.powerworks.block.EnergySwitchBlockEntity;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.distribution.DistributionSolver;
import com.cynovio.powerworks.energy.RedstoneSwitchMode;
import com.cynovio.powerworks.distribution.DistributionSolver.Link;
import com.cynovio.powerworks.distribution.DistributionSolver.Node;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static com.cynovio.powerworks.block.PowerNodeBlockEntity.BATTERY_CAPACITY;
import static com.cynovio.powerworks.block.PowerNodeBlockEntity.BATTERY_TRANSFER;
import static com.cynovio.powerworks.energy.VoltageTier.LV;
import static com.cynovio.powerworks.network.PowerNetworkController.*;
import static org.junit.jupiter.api.Assertions.*;

class PowerNetworkTest {
    /**
     * The three positions lie along x in one chunk. Some tests put a battery or lamp at CABLE
     * instead of a cable.
     */
    private static final BlockPos PANEL = new BlockPos(0, 65, 0);
    private static final BlockPos CABLE = new BlockPos(1, 65, 0);
    private static final BlockPos BATTERY = new BlockPos(2, 65, 0);

    @Test
    void panelAtNoonChargesTheBatteryOverACableByWhatTheSolverGivesWithMetricsOnEachNode() {
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.SOLAR_PANEL, PANEL);
            scene.place(Powerworks.LV_CABLE, CABLE);
            scene.place(Powerworks.BATTERY, BATTERY);
            scene.tick(1);
            PowerNodeBlockEntity panel = scene.entity(PANEL), cable = scene.entity(CABLE), battery = scene.entity(BATTERY);
            long generated = panel.metrics().generated();
            assertTrue(generated > 0);
            // The panel is a generator with its collector, the cable a lossy conductor, the battery empty.
            DistributionSolver.Result expected = DistributionSolver.solve(List.of(
                    Node.generator(0, LV, SOLAR_PEAK_OUTPUT, generated), Node.conductor(1, LV, LV_THROUGHPUT, 0),
                    Node.conductor(2, LV, LV_THROUGHPUT, LV_CABLE_LOSS_PERMILLE),
                    Node.battery(3, LV, BATTERY_TRANSFER, 0, BATTERY_CAPACITY, BATTERY_TRANSFER, BATTERY_TRANSFER)),
                    List.of(Link.standard(0, 1), Link.standard(1, 2), Link.standard(2, 3)), 0);
            // Solver results are keyed by node id, so 3 is the battery and 2 the cable.
            long perTick = expected.batteryStored().get(3L);
            assertTrue(perTick > 0);
            // One tick into an empty battery leaves exactly one tick's charge.
            assertEquals(perTick, battery.energy().stored());

            long tick = scene.level.getGameTime();
            assertEquals(tick, panel.metrics().tick());
            assertEquals(generated, panel.metrics().output());
            assertEquals(expected.flows().get(2L).input(), cable.metrics().input());
            assertEquals(expected.flows().get(2L).lost(), cable.metrics().loss());
            assertEquals(expected.flows().get(2L).output(), cable.metrics().output());
            assertEquals(perTick, battery.metrics().charged());
            assertEquals(tick, battery.metrics().tick());

            scene.tick(9);
            // At noon each tick gives the same charge, so ten ticks give ten times perTick.
            assertEquals(10 * perTick, battery.energy().stored());
        }
    }

    @Test
    void aLevelPastTheNodeOrAuthorizationLimitsFailsClosedInsteadOfCrashing() {
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.SOLAR_PANEL, PANEL);
            scene.place(Powerworks.BATTERY, CABLE);
            // Nodes the world holds without a player: lamps far off, bound to nobody, still counted.
            List<BlockPos> lamps = new java.util.ArrayList<>();
            // These 64 × 64 = 4096 positions lie at x and z 16 to 79, well away from the panel, so
            // the lamps never link to it.
            for (int x = 16; x < 80; x++) for (int z = 16; z < 80; z++) lamps.add(new BlockPos(x, 70, z));
            BlockState lamp = Powerworks.ELECTRIC_LAMP.defaultBlockState();
            // Together with the panel and the battery, these lamps bring the level exactly to
            // MAX_TICKING_NODES_PER_LEVEL, which still works.
            for (BlockPos pos : lamps.subList(0, MAX_TICKING_NODES_PER_LEVEL - 2)) scene.level.setBlock(pos, lamp, Block.UPDATE_CLIENTS);
            scene.tick(1);
            PowerNodeBlockEntity panel = scene.entity(PANEL), battery = scene.entity(CABLE);
            long charged = battery.energy().stored();
            assertTrue(charged > 0);
            assertFalse(battery.networkLimited());

            // One more lamp pushes the count past the limit. The level stops distributing
            // altogether: no new charge, both nodes flagged, and zero panel output.
            scene.level.setBlock(lamps.get(MAX_TICKING_NODES_PER_LEVEL - 2), lamp, Block.UPDATE_CLIENTS);
            scene.tick(1);
            assertEquals(charged, battery.energy().stored());
            assertTrue(battery.networkLimited() && panel.networkLimited());
            assertEquals(0, panel.metrics().output());
        }
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.SOLAR_PANEL, PANEL);
            scene.place(Powerworks.BATTERY, CABLE);
            // 1001 batteries are sources and sinks at once: over a million pairs to authorize.
            BlockState battery = Powerworks.BATTERY.defaultBlockState();
            // The batteries fill rows of 32 at x 16 to 47 and z 16 to 47.
            for (int i = 0; i < 1001; i++) scene.level.setBlock(new BlockPos(16 + i % 32, 70, 16 + i / 32), battery, Block.UPDATE_CLIENTS);
            scene.tick(1);
            PowerNodeBlockEntity placed = scene.entity(CABLE);
            // The placed battery gets no charge, and the level is flagged as limited instead of
            // failing.
            assertEquals(0, placed.energy().stored());
            assertTrue(placed.networkLimited());
            // The chat meter tells the player why.
            scene.use(CABLE, true);
            assertEquals("message.powerworks.network_limit", Scene.lastKey(scene.player));
        }
    }

    @Test
    void lampLightsWhileThePanelPowersIt() {
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.SOLAR_PANEL, PANEL);
            scene.place(Powerworks.ELECTRIC_LAMP, CABLE);
            scene.tick(1);
            PowerNodeBlockEntity lamp = scene.entity(CABLE);
            assertTrue(scene.state(CABLE).getValue(ElectricLampBlock.LIT));
            assertEquals(15, scene.state(CABLE).getLightEmission());
            // A lit lamp reports LAMP_DEMAND as consumed.
            assertEquals(LAMP_DEMAND, lamp.metrics().consumed());

            // Day time 18000 is midnight, so the panel produces nothing and the lamp goes dark on
            // the next tick.
            scene.level.setDayTime(18000L);
            scene.tick(1);
            assertFalse(scene.state(CABLE).getValue(ElectricLampBlock.LIT));
            assertEquals(0, scene.state(CABLE).getLightEmission());
        }
    }

    @Test
    void placementBindsTheNodeToThePlacersHomeNetworkAndUnboundNodesStayApart() {
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.SOLAR_PANEL, PANEL);
            NetworkBinding binding = scene.<PowerNodeBlockEntity>entity(PANEL).networkBinding();
            UUID alex = scene.player.getUUID();
            // A placed node binds to the placer's home network and the placer's UUID, and that
            // network's policy names the placer as owner.
            assertEquals(new NetworkBinding(NetworkSavedData.get(scene.level).workspace().peekHome(alex), alex), binding);
            assertEquals(alex, NetworkSavedData.get(scene.level).registry().policy(binding.network()).owner());

            // A battery the world sets down has no placer, so it stays unbound and never links.
            scene.level.setBlock(CABLE, Powerworks.BATTERY.defaultBlockState(), Block.UPDATE_ALL);
            scene.tick(2);
            PowerNodeBlockEntity unbound = scene.entity(CABLE);
            assertNull(unbound.networkBinding());
            // Even right beside the panel, the unbound battery gets no charge.
            assertEquals(0, unbound.energy().stored());
        }
    }

    @Test
    void placementIsRefusedWhenNoHomeNetworkCanBeMade() {
        try (Scene scene = new Scene()) {
            NetworkSavedData data = NetworkSavedData.get(scene.level);
            // Each call makes a home for a new random player until the registry holds MAX_NETWORKS
            // networks, leaving no room for one more.
            for (int i = 0; i < NetworkRegistry.MAX_NETWORKS; i++) data.homeNetwork(scene.level, UUID.randomUUID());

            assertEquals(InteractionResult.FAIL, scene.place(Powerworks.LV_CABLE, CABLE));
            assertTrue(scene.state(CABLE).isAir());
            assertEquals(List.of("message.powerworks.access_placement_denied"), Scene.keys(scene.player));
            // The refusal records no home for the player, and the chat shows only the denial
            // message.
            assertFalse(data.workspace().hasRecordedHome(scene.player.getUUID()));
        }
    }

    @Test
    void nodesKeepBindingChargeAndStateThroughAChunkReloadButNotTheirSamples() {
        try (Scene scene = new Scene()) {
            // The breaker and the switch sit at z = 3, still in chunk 0, 0.
            BlockPos breaker = new BlockPos(0, 65, 3), toggle = new BlockPos(1, 65, 3);
            scene.place(Powerworks.SOLAR_PANEL, PANEL);
            scene.place(Powerworks.BATTERY, CABLE);
            scene.place(Powerworks.LV_BREAKER, breaker);
            scene.place(Powerworks.LV_SWITCH, toggle);
            press(scene, breaker, 0);
            // The switch's mode is set by sending ON_SIGNAL's wire id as the button.
            press(scene, toggle, RedstoneSwitchMode.ON_SIGNAL.wireId());
            // After this plain use on the breaker, the reload check expects its master open,
            // preset 0 and a valid configuration.
            scene.use(breaker, false);
            scene.tick(5);
            PowerNodeBlockEntity panel = scene.entity(PANEL), battery = scene.entity(CABLE);
            NetworkBinding binding = battery.networkBinding();
            long stored = battery.energy().stored();
            long perTick = battery.metrics().charged();
            var saved = panel.saveWithoutMetadata(scene.level.registryAccess());
            // The −1 default tells a missing tag apart from a stored zero.
            assertEquals(panel.metrics().generated(), saved.getLongOr("LastGeneration", -1L));
            assertEquals(panel.metrics().tick(), saved.getLongOr("LastSampleGameTime", -1L));

            // Chunk 0, 0 holds every block in this test, so all the block entities are rebuilt
            // from their saved data.
            assertTrue(scene.level.unloadChunk(0, 0));
            scene.level.loadChunk(0, 0);
            PowerNodeBlockEntity reloaded = scene.entity(CABLE);
            assertNotSame(battery, reloaded);
            assertEquals(binding, reloaded.networkBinding());
            assertEquals(binding, scene.<PowerNodeBlockEntity>entity(PANEL).networkBinding());
            assertEquals(stored, reloaded.energy().stored());
            // Metric samples are not restored, so the reloaded battery reports tick −1 until it
            // ticks again.
            assertEquals(-1L, reloaded.metrics().tick());
            CircuitBreakerBlockEntity reloadedBreaker = scene.entity(breaker);
            assertTrue(reloadedBreaker.masterOpen());
            assertEquals(0, reloadedBreaker.selectedPreset());
            assertFalse(reloadedBreaker.invalidConfiguration());
            assertEquals(RedstoneSwitchMode.ON_SIGNAL, scene.<EnergySwitchBlockEntity>entity(toggle).controlMode());

            scene.tick(1);
            // A single tick after the reload charges the usual perTick again and takes a fresh
            // sample at the current game time.
            assertEquals(stored + perTick, reloaded.energy().stored());
            assertEquals(scene.level.getGameTime(), reloaded.metrics().tick());
        }
    }

    /** Sneak-use opens the block's menu; the client's button press reaches it as a packet. */
    private static void press(Scene scene, BlockPos pos, int button) {
        scene.use(pos, true);
        scene.button(button);
        scene.player.closeContainer();
    }
}
