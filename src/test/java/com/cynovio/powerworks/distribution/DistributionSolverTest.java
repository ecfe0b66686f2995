/*
 * Checks DistributionSolver.solve on small hand-built graphs of generator, conductor, battery and
 * consumer nodes joined by standard or transformer links. Each test reads back power, consumption,
 * loss, curtailment, battery charge and per-node flows from the Result. The optional arguments
 * mark consumers that accept partial input and forbid sources for a consumer.
 * PublicChargingGroup.shares is checked alongside.
 */
package com.cynovio.powerworks.distribution;

import com.cynovio.powerworks.distribution.DistributionSolver.Link;
import com.cynovio.powerworks.distribution.DistributionSolver.Node;
import com.cynovio.powerworks.distribution.DistributionSolver.Result;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.cynovio.powerworks.energy.VoltageTier.HV;
import static com.cynovio.powerworks.energy.VoltageTier.LV;
import static org.junit.jupiter.api.Assertions.*;

class DistributionSolverTest {
    /**
     * A three-node line, 1 to 2 to 3, shared by most tests.
     */
    private static final List<Link> CHAIN = List.of(Link.standard(1, 2), Link.standard(2, 3));

    @Test
    void generatorServesConsumerAndCableLossRoundsUp() {
        Result result = DistributionSolver.solve(List.of(Node.generator(1, LV, 32, 16),
                Node.conductor(2, LV, 32, 5), Node.consumer(3, LV, 32, 2)), CHAIN, 0);
        // Of the 16 generated, 2 is consumed, 1 is lost on the way and 13 is curtailed: 2 + 1 + 13
        // = 16.
        assertTrue(result.consumerPowered().get(3L));
        assertEquals(2, result.consumption());
        assertEquals(1, result.loss());
        assertEquals(13, result.curtailment());
    }

    @Test
    void surplusChargesTheBatteryWithWhatArrives() {
        Result result = DistributionSolver.solve(List.of(Node.generator(1, LV, 32, 16),
                Node.conductor(2, LV, 32, 5), Node.battery(3, LV, 64, 0, 65_536, 64, 64)), CHAIN, 0);
        // The 16 generated, minus the 1 lost, arrives as 15 in the battery, so nothing is
        // curtailed.
        assertEquals(15L, result.batteryStored().get(3L));
        assertEquals(0, result.curtailment());
    }

    @Test
    void demandIsServedWholeUnlessTheConsumerTakesPartialInput() {
        List<Node> nodes = List.of(Node.battery(1, LV, 64, 1_000, 65_536, 64, 64),
                Node.conductor(2, LV, 32, 0), Node.consumer(3, LV, 64, 40));
        // Only 32 can reach the consumer against its demand of 40, so without partial input it
        // gets nothing and the battery keeps all 1,000.
        Result whole = DistributionSolver.solve(nodes, CHAIN, 0);
        assertFalse(whole.consumerPowered().get(3L));
        assertEquals(1_000L, whole.batteryStored().get(1L));

        // Listing node 3 as partial lets it take the 32 that arrives, leaving 1,000 − 32 = 968.
        Result partial = DistributionSolver.solve(nodes, CHAIN, 0, Set.of(3L));
        assertEquals(32, partial.consumption());
        assertEquals(968L, partial.batteryStored().get(1L));
    }

    @Test
    void onlyTransformersCrossTiersAndTheyLoseEnergy() {
        IllegalArgumentException crossing = assertThrows(IllegalArgumentException.class,
                () -> DistributionSolver.solve(List.of(Node.generator(1, LV, 32, 16),
                        Node.consumer(2, HV, 512, 2)), List.of(Link.standard(1, 2)), 0));
        assertEquals("Only explicit transformers may cross voltage tiers", crossing.getMessage());

        // The transformer link carries HV down to LV; the generator sends 22, which is 20 for the
        // consumer plus 2 lost.
        Result stepped = DistributionSolver.solve(List.of(Node.generator(1, HV, 512, 300),
                        Node.conductor(2, HV, 512, 0), Node.conductor(3, LV, 32, 0), Node.consumer(4, LV, 32, 20)),
                List.of(Link.standard(1, 2), Link.transformer(2, 3, 256, 50), Link.standard(3, 4)), 0);
        assertTrue(stepped.consumerPowered().get(4L));
        assertEquals(2, stepped.loss());
        assertEquals(22, stepped.flows().get(1L).output());
    }

    @Test
    void forbiddenSourceCannotServeTheConsumer() {
        // The last map forbids consumer 3 from drawing on node 1, its only source.
        Result result = DistributionSolver.solve(List.of(Node.generator(1, LV, 32, 16),
                        Node.conductor(2, LV, 32, 0), Node.consumer(3, LV, 32, 2)), CHAIN, 0,
                Set.of(), Map.of(), Map.of(3L, Set.of(1L)));
        assertFalse(result.consumerPowered().get(3L));
    }

    @Test
    void publicSharesGrantSmallRequestsThenSplitTheRest() {
        UUID a = new UUID(0, 1), b = new UUID(0, 2), c = new UUID(0, 3);
        // With 11 to share, the requests of 2 and 5 are granted whole and c gets the remaining 4.
        Map<UUID, Long> shares = PublicChargingGroup.shares(Map.of(a, 2L, b, 5L, c, 9L), 11, 0);
        assertEquals(Map.of(a, 2L, b, 5L, c, 4L), shares);
        // Two equal requests of 9 split the 9 into 4 and 5; with the last argument 1, c gets the
        // extra unit.
        Map<UUID, Long> rotated = PublicChargingGroup.shares(Map.of(b, 9L, c, 9L), 9, 1);
        assertEquals(Map.of(b, 4L, c, 5L), rotated);
    }
}
