/*
 * Checks LV and HV cables and transformers by building small layouts in a Scene, ticking it, and
 * comparing what the blocks report with their connection properties, their shapes and
 * DistributionSolver results. Those results come from a hand-built node and link graph that
 * mirrors the placed blocks. Each test opens its own Scene in try-with-resources, so layouts never
 * share state. The panels helper adds the solver nodes for the placed solar panels, all wired into
 * node 1. The connections helper reads a cable's six connection values in Direction.values()
 * order.
 */
package com.cynovio.powerworks.block;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.ConnectedCableBlock.Connection;
import com.cynovio.powerworks.distribution.DistributionSolver;
import com.cynovio.powerworks.distribution.DistributionSolver.Link;
import com.cynovio.powerworks.distribution.DistributionSolver.Node;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.cynovio.powerworks.block.PowerNodeBlockEntity.BATTERY_CAPACITY;
import static com.cynovio.powerworks.block.PowerNodeBlockEntity.BATTERY_TRANSFER;
import static com.cynovio.powerworks.energy.VoltageTier.HV;
import static com.cynovio.powerworks.energy.VoltageTier.LV;
import static com.cynovio.powerworks.network.PowerNetworkController.*;
import static org.junit.jupiter.api.Assertions.*;

class ConductorTest {
    /**
     * Every layout in the first two tests is placed relative to this position.
     */
    private static final BlockPos CABLE = new BlockPos(2, 65, 2);

    @Test
    void cableConnectsOnlyToPortsOfItsTierWithAShapeForEachSide() {
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.LV_CABLE, CABLE);
            scene.place(Powerworks.SOLAR_PANEL, CABLE.west());
            scene.place(Powerworks.BATTERY, CABLE.east());
            scene.place(Powerworks.HV_CABLE, CABLE.north());
            // The step-up's input (LV) faces the cable; its output points south, away from it.
            scene.place(scene.player, Powerworks.STEP_UP_TRANSFORMER, CABLE.south(), Direction.SOUTH);

            // The list follows Direction.values(): down, up, north, south, west, east. So there is
            // nothing above or below, no link to the HV cable to the north, sockets to the
            // transformer's input and to the battery, and a low connection to the panel on the
            // west.
            assertEquals(List.of(Connection.NONE, Connection.NONE, Connection.NONE, Connection.SOCKET, Connection.LOW,
                    Connection.SOCKET), connections(scene, CABLE));
            // The HV cable's side facing the LV cable stays unconnected too, so the tier rule
            // holds from both ends.
            assertEquals(Connection.NONE, scene.state(CABLE.north()).getValue(ConnectedCableBlock.property(Direction.SOUTH)));
            // LV: a 6..10 px core with arms to the faces it connects; the low arm runs down to the floor of the block.
            AABB lv = scene.state(CABLE).getShape(scene.level, CABLE).bounds();
            // Each bound reflects one side: minX 0 from the west arm, minY 0 from the low arm,
            // minZ 6/16 because north is unconnected and the core edge stays, and maxX and maxZ 1
            // from the east and south arms; maxY is not checked.
            assertEquals(List.of(0.0, 0.0, 6 / 16.0, 1.0, 1.0), List.of(lv.minX, lv.minY, lv.minZ, lv.maxX, lv.maxZ));
            // HV with no connection: a 4..12 px core alone.
            assertEquals(new AABB(4 / 16.0, 4 / 16.0, 4 / 16.0, 12 / 16.0, 12 / 16.0, 12 / 16.0),
                    scene.state(CABLE.north()).getShape(scene.level, CABLE.north()).bounds());

            // Removing the battery must clear the east connection and shrink the shape back to the
            // core's 10/16 edge.
            scene.destroy(scene.player, CABLE.east());
            assertEquals(Connection.NONE, scene.state(CABLE).getValue(ConnectedCableBlock.property(Direction.EAST)));
            assertEquals(10 / 16.0, scene.state(CABLE).getShape(scene.level, CABLE).bounds().maxX);
            // A neighbour set without shape updates is picked up by the cable's own refresh within 20 ticks.
            scene.level.setBlock(CABLE.above(), Powerworks.BATTERY.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            assertEquals(Connection.NONE, scene.state(CABLE).getValue(ConnectedCableBlock.property(Direction.UP)));
            scene.tick(20);
            assertEquals(Connection.SOCKET, scene.state(CABLE).getValue(ConnectedCableBlock.property(Direction.UP)));
        }
    }

    @Test
    void lvCableCarriesAtMost32PerTickLosingWhatTheSolverGives() {
        try (Scene scene = new Scene()) {
            // Four panels feed the cable from north, south, west and above; a battery takes what it passes east.
            scene.place(Powerworks.LV_CABLE, CABLE);
            List<BlockPos> panels = List.of(CABLE.north(), CABLE.south(), CABLE.west(), CABLE.above());
            for (BlockPos panel : panels) scene.place(Powerworks.SOLAR_PANEL, panel);
            scene.place(Powerworks.BATTERY, CABLE.east());
            scene.tick(1);
            PowerNodeBlockEntity cable = scene.entity(CABLE), battery = scene.entity(CABLE.east());
            // Panels in the same light produce the same amount, so one panel's generated value
            // stands for all four.
            long each = scene.<PowerNodeBlockEntity>entity(CABLE.west()).metrics().generated();
            // Precondition: unless the panels offer more than the cable can carry, the cap is not
            // exercised.
            assertTrue(4 * each > LV_THROUGHPUT);

            // The expected result comes from the solver on the same graph: panel nodes from id 10
            // up feed the cable as node 1 with the LV throughput and loss, and the battery is node
            // 2.
            List<Node> nodes = new ArrayList<>();
            List<Link> links = new ArrayList<>();
            panels(panels.size(), each, nodes, links);
            nodes.add(Node.conductor(1, LV, LV_THROUGHPUT, LV_CABLE_LOSS_PERMILLE));
            nodes.add(Node.battery(2, LV, BATTERY_TRANSFER, 0, BATTERY_CAPACITY, BATTERY_TRANSFER, BATTERY_TRANSFER));
            links.add(Link.standard(1, 2));
            DistributionSolver.Result expected = DistributionSolver.solve(nodes, links, 0);

            // The cable's input equals the throughput exactly, so the surplus from the four panels
            // is held back rather than passed on.
            assertEquals(LV_THROUGHPUT, cable.metrics().input());
            assertEquals(expected.flows().get(1L).input(), cable.metrics().input());
            assertEquals(expected.flows().get(1L).lost(), cable.metrics().loss());
            assertTrue(cable.metrics().loss() > 0);
            assertEquals(expected.batteryStored().get(2L), battery.energy().stored());
            // The battery stores the capped input less the cable's loss; with a loss of 1, for
            // example, it would hold LV_THROUGHPUT - 1.
            assertEquals(LV_THROUGHPUT - cable.metrics().loss(), battery.energy().stored());
        }
    }

    @Test
    void transformersPassOnlyTowardTheirFacingSideAndTheHvLineCarriesPastTheLvLimit() {
        // EAST points the step-up's output along the line toward the battery; WEST turns it back
        // toward the panels, the case where nothing may pass.
        for (Direction stepUpFacing : new Direction[]{Direction.EAST, Direction.WEST}) {
            try (Scene scene = new Scene()) {
                // Panels -> step-up -> HV cable -> step-down -> battery, west to east; an LV cable sits on the HV one.
                BlockPos stepUp = new BlockPos(1, 65, 2);
                List<BlockPos> panels = List.of(stepUp.west(), stepUp.north(), stepUp.south());
                for (BlockPos panel : panels) scene.place(Powerworks.SOLAR_PANEL, panel);
                scene.place(scene.player, Powerworks.STEP_UP_TRANSFORMER, stepUp, stepUpFacing);
                scene.place(Powerworks.HV_CABLE, stepUp.east());
                scene.place(scene.player, Powerworks.STEP_DOWN_TRANSFORMER, stepUp.east(2), Direction.EAST);
                scene.place(Powerworks.BATTERY, stepUp.east(3));
                // The LV cable on top of the HV line, with its own battery above, checks that the
                // HV line gives nothing to an LV cable; that battery must stay empty in both loop
                // cases.
                scene.place(Powerworks.LV_CABLE, stepUp.east().above());
                scene.place(Powerworks.BATTERY, stepUp.east().above(2));
                scene.tick(1);
                PowerNodeBlockEntity up = scene.entity(stepUp), line = scene.entity(stepUp.east()),
                        down = scene.entity(stepUp.east(2)), battery = scene.entity(stepUp.east(3));
                assertEquals(0, scene.<PowerNodeBlockEntity>entity(stepUp.east().above(2)).energy().stored());
                if (stepUpFacing == Direction.WEST) {
                    // Its output faces the panels; the HV cable meets an LV input and does not connect.
                    assertEquals(Connection.NONE, scene.state(stepUp.east()).getValue(ConnectedCableBlock.property(Direction.WEST)));
                    assertEquals(0, up.metrics().transformerInput());
                    assertEquals(0, battery.energy().stored());
                    // The wrong-way case has nothing to compare with the solver, so the rest of
                    // the loop body is skipped.
                    continue;
                }
                long each = scene.<PowerNodeBlockEntity>entity(stepUp.west()).metrics().generated();
                List<Node> nodes = new ArrayList<>();
                List<Link> links = new ArrayList<>();
                panels(panels.size(), each, nodes, links);
                // Each transformer is modelled as two conductors, its LV and HV sides, joined by a
                // transformer link that carries the throughput and loss: nodes 1 and 2 are the
                // step-up, 3 the HV cable, 4 and 5 the step-down, and 6 the battery.
                nodes.addAll(List.of(Node.conductor(1, LV, TRANSFORMER_THROUGHPUT, 0), Node.conductor(2, HV, TRANSFORMER_THROUGHPUT, 0),
                        Node.conductor(3, HV, HV_THROUGHPUT, HV_CABLE_LOSS_PERMILLE),
                        Node.conductor(4, HV, TRANSFORMER_THROUGHPUT, 0), Node.conductor(5, LV, TRANSFORMER_THROUGHPUT, 0),
                        Node.battery(6, LV, BATTERY_TRANSFER, 0, BATTERY_CAPACITY, BATTERY_TRANSFER, BATTERY_TRANSFER)));
                links.addAll(List.of(Link.transformer(1, 2, TRANSFORMER_THROUGHPUT, TRANSFORMER_LOSS_PERMILLE),
                        Link.standard(2, 3), Link.standard(3, 4),
                        Link.transformer(4, 5, TRANSFORMER_THROUGHPUT, TRANSFORMER_LOSS_PERMILLE), Link.standard(5, 6)));
                DistributionSolver.Result expected = DistributionSolver.solve(nodes, links, 0);

                // All three panels' output reaches the step-up, so nothing is held back before it.
                assertEquals(3 * each, up.metrics().transformerInput());
                assertEquals(expected.flows().get(2L).input(), up.metrics().transformerOutput());
                // The transformer link's loss makes the HV side receive less than the LV side took
                // in.
                assertTrue(up.metrics().transformerOutput() < up.metrics().transformerInput());
                assertEquals(expected.flows().get(3L).input(), line.metrics().input());
                // The HV line carries more than LV_THROUGHPUT, a flow an LV cable could not pass.
                assertTrue(line.metrics().input() > LV_THROUGHPUT);
                // The step-down reports as its input what its HV-side node 4 gives out, not what
                // the cable took in.
                assertEquals(expected.flows().get(4L).output(), down.metrics().transformerInput());
                assertEquals(expected.batteryStored().get(6L), battery.energy().stored());
            }
        }
    }

    /** The solver's view of {@code count} panels (a generator and its collector each) wired to node 1. */
    private static void panels(int count, long each, List<Node> nodes, List<Link> links) {
        // Generators take even ids from 10 and their collectors the next odd id. For count 4 that
        // gives generators 10, 12, 14, 16 and collectors 11, 13, 15, 17, each collector linked to
        // node 1. These ids stay clear of the ids 1 to 6 the tests use.
        for (int i = 0; i < count; i++) {
            nodes.add(Node.generator(10 + 2 * i, LV, SOLAR_PEAK_OUTPUT, each));
            nodes.add(Node.conductor(11 + 2 * i, LV, LV_THROUGHPUT, 0));
            links.add(Link.standard(10 + 2 * i, 11 + 2 * i));
            links.add(Link.standard(11 + 2 * i, 1));
        }
    }

    /**
     * Values come in Direction.values() order, the order the test's expected lists are written in.
     */
    private static List<Connection> connections(Scene scene, BlockPos pos) {
        List<Connection> result = new ArrayList<>();
        for (Direction direction : Direction.values()) result.add(scene.state(pos).getValue(ConnectedCableBlock.property(direction)));
        return result;
    }
}
