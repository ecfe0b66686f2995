/*
 * Finds the one eligible battery a generator can reach through conductors, using a breadth-first
 * search over a graph built from distribution nodes and links. Building the graph drops
 * zero-capacity links and drops cross-tier links unless they are transformers, which pass only
 * from their from end to their to end. The search expands only the generator and conductors.
 * Batteries end a path, zero-throughput nodes block it, and a second eligible battery ends the
 * search as ambiguous.
 */
package com.cynovio.powerworks.generation;

import com.cynovio.powerworks.distribution.DistributionSolver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Deterministic topology search for a generator's electrically connected auxiliary battery. */
public final class BackupBatterySelector {
    private BackupBatterySelector() {
    }

    /** Exactly one connected eligible battery yields an available selection. */
    public enum Status {
        AVAILABLE,
        MISSING,
        AMBIGUOUS,
        UNREACHABLE,
        LIMITED
    }

    public record Selection(Status status, Long batteryId) {
    }

    public static final class Graph {
        private final Map<Long, DistributionSolver.Node> nodes = new HashMap<>();
        private final Map<Long, List<Long>> outgoing = new HashMap<>();
        /**
         * Shared by every select call on the same Graph and never reset, so one million edge
         * visits in total are allowed before LIMITED.
         */
        private int remaining = 1_000_000;

        public Graph(List<DistributionSolver.Node> nodes, List<DistributionSolver.Link> links) {
            if (nodes.size() > 8_192 || links.size() > 32_768)
                throw new IllegalArgumentException("Backup topology exceeds network limits");
            for (DistributionSolver.Node node : nodes)
                if (this.nodes.put(node.id(), node) != null)
                    throw new IllegalArgumentException("Duplicate backup node");
            for (DistributionSolver.Link link : links) {
                DistributionSolver.Node from = this.nodes.get(link.from());
                DistributionSolver.Node to = this.nodes.get(link.to());
                if (from == null || to == null)
                    throw new IllegalArgumentException("Unknown backup link endpoint");
                if (link.capacity() == 0)
                    continue;
                // A same-tier plain link goes both ways, a transformer adds only the from-to
                // direction, and a cross-tier plain link adds nothing.
                if (link.transformer() || from.tier() == to.tier()) {
                    outgoing.computeIfAbsent(link.from(), ignored -> new ArrayList<>()).add(link.to());
                    if (!link.transformer())
                        outgoing.computeIfAbsent(link.to(), ignored -> new ArrayList<>()).add(link.from());
                }
            }
        }

        public Selection select(long generatorId, Set<Long> eligibleBatteryIds) {
            DistributionSolver.Node start = nodes.get(generatorId);
            if (start == null || start.kind() != DistributionSolver.Kind.GENERATOR)
                throw new IllegalArgumentException("Backup source is not a generator");
            // Each eligible id must name a battery node; otherwise the call throws.
            for (long id : eligibleBatteryIds) {
                DistributionSolver.Node battery = nodes.get(id);
                if (battery == null || battery.kind() != DistributionSolver.Kind.BATTERY)
                    throw new IllegalArgumentException("Invalid backup battery");
            }
            if (eligibleBatteryIds.isEmpty())
                return new Selection(Status.MISSING, null);

            ArrayDeque<Long> queue = new ArrayDeque<>();
            Set<Long> seen = new HashSet<>();
            queue.add(generatorId);
            seen.add(generatorId);
            Long found = null;
            while (!queue.isEmpty()) {
                long current = queue.removeFirst();
                for (long next : outgoing.getOrDefault(current, List.of())) {
                    // Each edge examined costs one unit, including edges to nodes already seen.
                    if (--remaining < 0)
                        return new Selection(Status.LIMITED, null);
                    // Nodes are marked seen before the throughput check, so a blocked node is not
                    // retried from another edge.
                    if (!seen.add(next))
                        continue;
                    DistributionSolver.Node node = nodes.get(next);
                    if (node.throughput() == 0)
                        continue;
                    // A reached battery, eligible or not, is never enqueued, so the search cannot
                    // pass through one battery to reach another.
                    if (node.kind() == DistributionSolver.Kind.BATTERY
                            && eligibleBatteryIds.contains(next)) {
                        if (found != null)
                            return new Selection(Status.AMBIGUOUS, null);
                        found = next;
                    } else if (node.kind() == DistributionSolver.Kind.CONDUCTOR) {
                        queue.addLast(next);
                    }
                }
            }
            // Example: generator to conductor to eligible battery B gives AVAILABLE with B; if
            // that conductor also reaches a second eligible battery, the result is AMBIGUOUS.
            return new Selection(found == null ? Status.UNREACHABLE : Status.AVAILABLE, found);
        }
    }
}
