/*
 * Allocates one tick of energy across a graph of generators, conductors, batteries and consumers,
 * and reports per-node flows and energy totals. solve builds a State that sorts nodes and links by
 * ID and indexes arcs backward from each node. Consumers are then served in ID order by
 * breadth-first searches from the consumer back to a generator, or to a battery when no generator
 * route exists, and each route is reserved against node, link, source and optional public-group
 * budgets. Public charging groups are served next under per-owner input budgets, and batteries
 * finally charge from the remaining generation. Reservations can be rolled back until
 * commitMetrics records them, and result checks that supplied energy equals stored, consumed, lost
 * and curtailed energy; routeBudgets and probePublic reuse the same search and reservation steps
 * but roll everything back.
 */
package com.cynovio.powerworks.distribution;

import com.cynovio.powerworks.energy.VoltageTier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Static entry points only; the private constructor prevents instances, and the mutable working
 * data for a call lives in a State built by that solve or routeBudgets call.
 */
public final class DistributionSolver {
    /**
     * Upper bounds that State's constructor checks against the node and link list sizes; MAX_NODES
     * also caps the number of public charging groups in solve.
     */
    public static final int MAX_NODES = 8_192;
    public static final int MAX_LINKS = 32_768;
    /**
     * Total search steps allowed per State, shared by every findPath call on it, including public
     * probes and preview searches; once reached, searchLimited stays set and later searches return
     * null.
     */
    public static final int MAX_SEARCH_STEPS = 1_000_000;
    /**
     * Largest per-consumer demand accepted by routeBudgets; with its 1000 multiplier the virtual
     * supply stays at most 4,096,000.
     */
    public static final long MAX_ROUTE_BUDGET_DEMAND = 4_096L;

    private DistributionSolver() {
    }

    /**
     * Only CONDUCTOR nodes are passed through by the route search; GENERATOR and BATTERY nodes end
     * a route as sources, and CONSUMER and BATTERY nodes are where searches start as sinks.
     */
    public enum Kind { GENERATOR, CONDUCTOR, BATTERY, CONSUMER }

    /**
     * Immutable node description. The compact constructor ties each energy field to its kind: a
     * generator carries only generation, a battery only stored, capacity and rate limits, a
     * consumer only demand, and a conductor only lossPermille. throughput bounds the input of
     * every route passing through or ending at the node.
     */
    public record Node(
            long id,
            VoltageTier tier,
            Kind kind,
            long throughput,
            int lossPermille,
            long generation,
            long stored,
            long capacity,
            long chargeLimit,
            long dischargeLimit,
            long demand
    ) {
        /**
         * Rejects nulls, negative amounts, and fields that do not belong to the node's kind; the
         * factories below pass zeros for the unrelated fields so they pass these checks.
         */
        public Node {
            Objects.requireNonNull(tier, "tier");
            Objects.requireNonNull(kind, "kind");
            if (throughput < 0 || generation < 0 || stored < 0 || capacity < 0
                    || chargeLimit < 0 || dischargeLimit < 0 || demand < 0) {
                throw new IllegalArgumentException("Node energy values and limits must be nonnegative");
            }
            // Loss stays below 1000 permille so a route's efficiency, 1000 minus its loss, stays
            // at least 1; stored energy may not exceed capacity.
            if (lossPermille < 0 || lossPermille > 999 || stored > capacity) {
                throw new IllegalArgumentException("Invalid node loss or stored energy");
            }
            if (kind != Kind.CONDUCTOR && lossPermille != 0) {
                throw new IllegalArgumentException("Only conductors have cable loss");
            }
            if (kind != Kind.GENERATOR && generation != 0) {
                throw new IllegalArgumentException("Only generators produce energy");
            }
            if (kind != Kind.CONSUMER && demand != 0) {
                throw new IllegalArgumentException("Only consumers have demand");
            }
            if (kind != Kind.BATTERY
                    && (stored != 0 || capacity != 0 || chargeLimit != 0 || dischargeLimit != 0)) {
                throw new IllegalArgumentException("Only batteries store energy");
            }
        }

        public static Node generator(long id, VoltageTier tier, long throughput, long generation) {
            return new Node(id, tier, Kind.GENERATOR, throughput, 0, generation, 0, 0, 0, 0, 0);
        }

        /**
         * lossPermille must be within 0 to 999 or the compact constructor throws.
         */
        public static Node conductor(long id, VoltageTier tier, long throughput, int lossPermille) {
            return new Node(id, tier, Kind.CONDUCTOR, throughput, lossPermille, 0, 0, 0, 0, 0, 0);
        }

        /**
         * stored must not exceed capacity; chargeLimit and dischargeLimit cap the energy the
         * battery may take in or give out during one solve.
         */
        public static Node battery(long id, VoltageTier tier, long throughput, long stored,
                                   long capacity, long chargeLimit, long dischargeLimit) {
            return new Node(id, tier, Kind.BATTERY, throughput, 0, 0, stored, capacity,
                    chargeLimit, dischargeLimit, 0);
        }

        public static Node consumer(long id, VoltageTier tier, long throughput, long demand) {
            return new Node(id, tier, Kind.CONSUMER, throughput, 0, 0, 0, 0, 0, 0, demand);
        }
    }

    /**
     * A connection between two node IDs. Ordinary links are lossless and usable in both
     * directions, and State requires them to join nodes of the same tier; transformer links carry
     * energy only from -> to, may have loss, and must join conductors of different tiers. capacity
     * bounds the summed input of all routes using the link.
     */
    public record Link(long from, long to, long capacity, int lossPermille, boolean transformer) {
        public Link {
            // Self-loops are rejected; capacity 0 is accepted but leaves the link unusable, since
            // the search skips exhausted links.
            if (from == to || capacity < 0 || lossPermille < 0 || lossPermille > 999) {
                throw new IllegalArgumentException("Invalid link endpoints, capacity or loss");
            }
            if (!transformer && lossPermille != 0) {
                throw new IllegalArgumentException("Ordinary link loss belongs on its cable nodes");
            }
        }

        /**
         * Long.MAX_VALUE acts as an effectively unlimited capacity.
         */
        public static Link standard(long from, long to) {
            return standard(from, to, Long.MAX_VALUE);
        }

        public static Link standard(long from, long to, long capacity) {
            return new Link(from, to, capacity, 0, false);
        }

        public static Link transformer(long from, long to, long capacity, int lossPermille) {
            return new Link(from, to, capacity, lossPermille, true);
        }
    }

    /**
     * Per-node totals for one solve: throughputUsed sums route input through the node, input and
     * output are route energy entering and leaving it, lost is its share of route loss, and
     * generated is the node's full generation whether used or not.
     */
    public record Flow(long throughputUsed, long input, long output, long generated,
                       long consumed, long charged, long discharged, long lost) {
    }

    /**
     * Outcome of one solve; map keys follow ascending node ID because State.result fills them from
     * the sorted node array and the compact constructor keeps insertion order.
     */
    public record Result(
            long tick,
            Map<Long, Long> batteryStored,
            Map<Long, Boolean> consumerPowered,
            Map<Long, Flow> flows,
            long generation,
            long consumption,
            long loss,
            long curtailment,
            long initialStored,
            long finalStored,
            boolean searchLimited
    ) {
        public Result {
            batteryStored = immutableOrderedCopy(batteryStored);
            consumerPowered = immutableOrderedCopy(consumerPowered);
            flows = immutableOrderedCopy(flows);
        }

        /**
         * Copies into a LinkedHashMap before wrapping it read-only, so later changes to the given
         * map do not show through.
         */
        private static <K, V> Map<K, V> immutableOrderedCopy(Map<K, V> map) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(map));
        }
    }

    /**
     * Each shorter overload passes an empty default for the next option and delegates, ending at
     * the nine-argument solve that does the work.
     */
    public static Result solve(List<Node> nodes, List<Link> links, long tick) {
        return solve(nodes, links, tick, Set.of());
    }

    public static Result solve(List<Node> nodes, List<Link> links, long tick,
                               Set<Long> partialConsumerIds) {
        return solve(nodes, links, tick, partialConsumerIds, Map.of());
    }

    public static Result solve(List<Node> nodes, List<Link> links, long tick,
                               Set<Long> partialConsumerIds,
                               Map<Long, Long> exclusiveConsumerGroups) {
        return solve(
                nodes,
                links,
                tick,
                partialConsumerIds,
                exclusiveConsumerGroups,
                Map.of()
        );
    }

    public static Result solve(List<Node> nodes, List<Link> links, long tick,
                               Set<Long> partialConsumerIds,
                               Map<Long, Long> exclusiveConsumerGroups,
                               Map<Long, Set<Long>> forbiddenSourcesByConsumer) {
        return solve(
                nodes,
                links,
                tick,
                partialConsumerIds,
                exclusiveConsumerGroups,
                forbiddenSourcesByConsumer,
                Map.of()
        );
    }

    public static Result solve(
            List<Node> nodes,
            List<Link> links,
            long tick,
            Set<Long> partialConsumerIds,
            Map<Long, Long> exclusiveConsumerGroups,
            Map<Long, Set<Long>> forbiddenSourcesByConsumer,
            Map<Long, Set<Long>> forbiddenGeneratorsByBattery
    ) {
        return solve(
                nodes,
                links,
                tick,
                partialConsumerIds,
                exclusiveConsumerGroups,
                forbiddenSourcesByConsumer,
                forbiddenGeneratorsByBattery,
                List.of()
        );
    }

    public static Result solve(List<Node> nodes, List<Link> links, long tick,
                               Set<Long> partialConsumerIds,
                               Map<Long, Long> exclusiveConsumerGroups,
                               Map<Long, Set<Long>> forbiddenSourcesByConsumer,
                               Map<Long, Set<Long>> forbiddenGeneratorsByBattery,
                               List<PublicChargingGroup> publicGroups) {
        return solve(
                nodes,
                links,
                tick,
                partialConsumerIds,
                exclusiveConsumerGroups,
                forbiddenSourcesByConsumer,
                forbiddenGeneratorsByBattery,
                publicGroups,
                Set.of()
        );
    }

    /**
     * Runs four phases in order: option validation, private consumers in node ID order, each
     * public charging group, then battery charging. Each phase sees only the node, link and source
     * capacity left by the phases before it. Throws IllegalArgumentException on a negative tick or
     * on an option that names a missing node or one of the wrong kind.
     */
    public static Result solve(
            List<Node> nodes,
            List<Link> links,
            long tick,
            Set<Long> partialConsumerIds,
            Map<Long, Long> exclusiveConsumerGroups,
            Map<Long, Set<Long>> forbiddenSourcesByConsumer,
            Map<Long, Set<Long>> forbiddenGeneratorsByBattery,
            List<PublicChargingGroup> publicGroups,
            Set<Long> deferredGeneratorIds
    ) {
        if (tick < 0) {
            throw new IllegalArgumentException("Tick must be nonnegative");
        }
        // Set.copyOf and Map.copyOf also throw on null elements, keys or values.
        Set<Long> partialConsumers = Set.copyOf(Objects.requireNonNull(
                partialConsumerIds,
                "partialConsumerIds"
        ));
        Map<Long, Long> groups = Map.copyOf(Objects.requireNonNull(
                exclusiveConsumerGroups,
                "exclusiveConsumerGroups"
        ));
        // Each consumer's forbidden set is copied separately, so later changes to the caller's
        // inner sets cannot affect this solve.
        Map<Long, Set<Long>> forbiddenSources = new HashMap<>();
        Objects.requireNonNull(
                forbiddenSourcesByConsumer,
                "forbiddenSourcesByConsumer"
        ).forEach((id, sources) -> forbiddenSources.put(
                Objects.requireNonNull(id, "consumer"),
                Set.copyOf(sources)
        ));
        Map<Long, Set<Long>> forbiddenCharging = new HashMap<>();
        Objects.requireNonNull(
                forbiddenGeneratorsByBattery,
                "forbiddenGeneratorsByBattery"
        ).forEach((battery, sources) -> forbiddenCharging.put(
                Objects.requireNonNull(battery, "battery"),
                Set.copyOf(sources)
        ));
        // Exclusive group IDs that have already delivered energy to one member; other members of a
        // claimed group are skipped in both consumer phases.
        Set<Long> claimedGroups = new HashSet<>();
        // Every index used below refers to State's ID-sorted arrays, not to the caller's list
        // order.
        State state = new State(nodes, links, deferredGeneratorIds);
        publicGroups = List.copyOf(publicGroups);
        if (publicGroups.size() > MAX_NODES) {
            throw new IllegalArgumentException("Public group limit");
        }
        // Maps node ID to its position in the sorted arrays; State has already rejected duplicate
        // IDs.
        Map<Long, Integer> indices = new HashMap<>();
        for (int i = 0; i < state.nodes.length; i++) {
            indices.put(state.nodes[i].id(), i);
        }
        Set<Long> publicConsumers = new HashSet<>();
        Set<Long> publicSources = new HashSet<>();
        // Each public consumer must be a partial consumer and appear in only one group; each
        // source must be a generator or battery and belong to only one group. publicConsumers and
        // publicSources accumulate across all groups, so add returning false marks a repeat.
        for (var service : publicGroups) {
            for (long id : service.consumers().keySet()) {
                Integer index = indices.get(id);
                if (index == null
                        || state.nodes[index].kind() != Kind.CONSUMER
                        || !partialConsumers.contains(id)
                        || !publicConsumers.add(id)) {
                    throw new IllegalArgumentException(
                            "Public service requires unique partial consumers"
                    );
                }
            }
            for (long id : service.sources()) {
                Integer index = indices.get(id);
                if (index == null
                        || (state.nodes[index].kind() != Kind.GENERATOR
                        && state.nodes[index].kind() != Kind.BATTERY)
                        || !publicSources.add(id)) {
                    throw new IllegalArgumentException(
                            "Public service source must belong to one provider group"
                    );
                }
            }
            // A floor is the charge a battery keeps back while serving this group; it must name a
            // battery and lie within that battery's capacity.
            for (var floor : service.batteryFloors().entrySet()) {
                Node battery = state.nodes[indices.get(floor.getKey())];
                if (battery.kind() != Kind.BATTERY
                        || floor.getValue() > battery.capacity()) {
                    throw new IllegalArgumentException("Invalid public reserve");
                }
            }
        }
        // Every option ID must name a node of the matching kind in this graph.
        Set<Long> unknownConsumers = new HashSet<>(partialConsumers);
        unknownConsumers.addAll(groups.keySet());
        unknownConsumers.addAll(forbiddenSources.keySet());
        Set<Long> unknownSources = new HashSet<>();
        forbiddenSources.values().forEach(unknownSources::addAll);
        Set<Long> unknownBatteries = new HashSet<>(forbiddenCharging.keySet());
        Set<Long> unknownGenerators = new HashSet<>();
        forbiddenCharging.values().forEach(unknownGenerators::addAll);
        // Removes each ID matched by a node of the right kind, so whatever remains names no
        // suitable node.
        for (Node node : state.nodes) {
            if (node.kind() == Kind.CONSUMER) {
                unknownConsumers.remove(node.id());
            }
            if (node.kind() == Kind.GENERATOR || node.kind() == Kind.BATTERY) {
                unknownSources.remove(node.id());
            }
            if (node.kind() == Kind.BATTERY) {
                unknownBatteries.remove(node.id());
            }
            if (node.kind() == Kind.GENERATOR) {
                unknownGenerators.remove(node.id());
            }
        }
        if (!unknownConsumers.isEmpty()) {
            throw new IllegalArgumentException(
                    "Consumer option IDs must refer to consumers in this graph"
            );
        }
        if (!unknownSources.isEmpty()) {
            throw new IllegalArgumentException(
                    "Forbidden source IDs must refer to generators or batteries in this graph"
            );
        }
        if (!unknownBatteries.isEmpty() || !unknownGenerators.isEmpty()) {
            throw new IllegalArgumentException(
                    "Charging restrictions require existing battery sinks and generator sources"
            );
        }

        // Private phase: every consumer outside the public groups, in ascending ID order, so lower
        // IDs get first claim on shared capacity.
        for (int sink = 0; sink < state.nodes.length; sink++) {
            Node node = state.nodes[sink];
            if (node.kind() != Kind.CONSUMER || publicConsumers.contains(node.id())) continue;
            boolean partial = partialConsumers.contains(node.id());
            // A zero-demand consumer counts as powered without routing; others start unpowered and
            // become powered only when fully served below.
            state.powered[sink] = node.demand() == 0;
            // A whole-demand consumer whose demand exceeds its own throughput can never be fully
            // served, because each route's input, which is at least its output, is charged against
            // the sink's throughput; it is skipped without searching.
            if (node.demand() == 0 || (!partial && node.demand() > node.throughput())
                    || state.searchLimited) {
                continue;
            }
            // Example: consumers 5 and 9 both in group 1; if consumer 5 received any energy,
            // consumer 9 is skipped entirely.
            Long group = groups.get(node.id());
            if (group != null && claimedGroups.contains(group)) {
                continue;
            }
            Set<Long> forbidden = forbiddenSources.getOrDefault(node.id(), Set.of());
            // This consumer's reservations, kept so they can be undone together if it is not to be
            // served.
            List<Reservation> transaction = new ArrayList<>();
            long remaining = node.demand();
            // Each pass reserves one route; batteries are searched only when no generator route
            // exists. Every reservation delivers at least one unit, so remaining strictly falls
            // and the loop ends.
            while (remaining > 0 && !state.searchLimited) {
                Path path = state.findPath(sink, Kind.GENERATOR, forbidden);
                if (path == null && !state.searchLimited) {
                    path = state.findPath(sink, Kind.BATTERY, forbidden);
                }
                if (path == null) {
                    break;
                }
                Reservation reservation = state.reserve(path, remaining);
                transaction.add(reservation);
                remaining -= reservation.output;
            }
            // Whole-demand consumers keep energy only when fully served; partial consumers keep
            // whatever arrived unless the step limit was hit, in which case their routes are
            // dropped too. Flows are recorded only now, since reserve already deducted the
            // capacities.
            if (remaining == 0 || (partial && !state.searchLimited)) {
                for (Reservation committed : transaction) {
                    state.commitMetrics(committed);
                }
                state.powered[sink] = remaining == 0;
                // Any delivered energy, even a partial amount, claims the consumer's group.
                if (remaining < node.demand() && group != null) {
                    claimedGroups.add(group);
                }
            } else {
                // Rollback restores every budget taken by reserve, newest first, leaving the graph
                // as it was before this consumer.
                for (int i = transaction.size() - 1; i >= 0; i--) {
                    state.rollback(transaction.get(i));
                }
            }
        }

        // Public phase: each group, in list order, shares its sources' remaining supply among
        // owners, then routes to its consumers under each owner's input budget.
        for (PublicChargingGroup service : publicGroups) {
            long available = 0;
            for (long id : service.sources()) {
                int index = indices.get(id);
                Node source = state.nodes[index];
                // Usable energy per source is a generator's unspent generation, or a battery's
                // discharge allowance limited by charge above its floor, clamped at zero. Example:
                // stored 80, floor 50, discharge left 40 gives 30. Each amount is then capped by
                // the source's remaining throughput.
                long energy = source.kind() == Kind.GENERATOR
                        ? state.generationRemaining[index]
                        : Math.min(state.dischargeRemaining[index], Math.max(
                        0L,
                        state.stored[index] - service.batteryFloors()
                                .getOrDefault(id, 0L)
                ));
                // addExact throws ArithmeticException on overflow instead of wrapping.
                available = Math.addExact(available, Math.min(
                        energy,
                        state.nodeRemaining[index]
                ));
            }
            // While publicService is set, findPath ends routes only at this group's sources and
            // respects battery floors, and reserve and rollback adjust publicInputRemaining; it
            // must stay set for each reserve and its matching rollback.
            state.publicService = service;
            Map<Long, Set<Long>> publicDenied = new HashMap<>();
            for (long id : service.consumers().keySet()) {
                publicDenied.put(id, forbiddenSources.getOrDefault(id, Set.of()));
            }
            var order = new ArrayList<>(service.consumers().keySet().stream()
                    .sorted()
                    .toList());
            // Sorted consumer IDs are rotated left by tick mod size, so the first consumer served
            // moves each tick. Example: IDs [3, 7, 9] at tick 4 rotate by 1 to [7, 9, 3].
            Collections.rotate(
                    order,
                    -(int) (tick % order.size())
            );
            // Drops consumers whose exclusive group was claimed in the private phase.
            order.removeIf(consumer -> groups.containsKey(consumer)
                    && claimedGroups.contains(groups.get(consumer)));
            // Groups the remaining consumers' sink indices by owner, keeping the rotated order
            // within each owner.
            Map<UUID, List<Integer>> sinksByOwner = new HashMap<>();
            for (long id : order) {
                sinksByOwner.computeIfAbsent(
                        service.consumers().get(id),
                        ignored -> new ArrayList<>()
                ).add(indices.get(id));
            }
            var requested = new HashMap<java.util.UUID, Long>();
            var minimumInput = new HashMap<java.util.UUID, Long>();
            // For each owner with a limit, two probes that leave state unchanged: the input needed
            // to route all its consumers' demand up to its limit, and the input cost of routing a
            // single unit to its first reachable consumer.
            for (UUID owner : service.ownerLimits().keySet()) {
                List<Integer> ownSinks = sinksByOwner.getOrDefault(owner, List.of());
                requested.put(owner, probePublic(
                        state,
                        ownSinks,
                        publicDenied,
                        service.ownerLimits().get(owner),
                        false
                ));
                minimumInput.put(owner, probePublic(
                        state,
                        ownSinks,
                        publicDenied,
                        service.ownerLimits().get(owner),
                        true
                ));
            }
            // Total input the group could deliver across all its consumers, capped by both the
            // sources' supply and the group's totalInput.
            long feasible = probePublic(
                    state,
                    order.stream().map(indices::get).toList(),
                    publicDenied,
                    Math.min(available, service.totalInput()),
                    false
            );
            // PublicChargingGroup.shares turns the requests, minimums and feasible total into each
            // owner's input budget; a mutable copy is kept because budgets shrink as consumers are
            // served.
            Map<java.util.UUID, Long> remaining = new HashMap<>(PublicChargingGroup.shares(
                    requested,
                    minimumInput,
                    feasible,
                    tick
            ));
            for (long id : order) {
                int sink = indices.get(id);
                Node node = state.nodes[sink];
                // Set here because the private phase skipped public consumers.
                state.powered[sink] = node.demand() == 0;
                Long group = groups.get(id);
                // There is no demand-to-throughput check here; public consumers were validated as
                // partial. An earlier public consumer may also have claimed the group.
                if (node.demand() == 0 || state.searchLimited
                        || (group != null && claimedGroups.contains(group))) continue;
                java.util.UUID owner = service.consumers().get(id);
                // Loads this owner's leftover budget into State, where it bounds each route's
                // input and reserve decrements it.
                state.publicInputRemaining = remaining.get(owner);
                Set<Long> denied = publicDenied.get(id);
                List<Reservation> transaction = new ArrayList<>();
                long missing = node.demand();
                while (missing > 0 && !state.searchLimited) {
                    Path path = state.findPath(sink, Kind.GENERATOR, denied);
                    if (path == null && !state.searchLimited) {
                        path = state.findPath(sink, Kind.BATTERY, denied);
                    }
                    if (path == null) break;
                    Reservation reservation = state.reserve(path, missing);
                    transaction.add(reservation);
                    missing -= reservation.output;
                }
                // A search cut off by the step limit discards this consumer's routes; otherwise
                // whatever arrived is kept, as with any partial consumer.
                if (state.searchLimited) {
                    for (int i = transaction.size() - 1; i >= 0; i--) {
                        state.rollback(transaction.get(i));
                    }
                } else {
                    for (Reservation reservation : transaction) {
                        state.commitMetrics(reservation);
                    }
                    state.powered[sink] = missing == 0;
                    if (missing < node.demand() && group != null) {
                        claimedGroups.add(group);
                    }
                }
                // Writes the owner's reduced budget back so the next consumer of the same owner
                // draws on what remains.
                remaining.put(owner, state.publicInputRemaining);
            }
            // Leaves public mode so later searches ignore group sources, floors and budgets.
            state.publicService = null;
        }

        // Batteries charge from generators with whatever is left after all consumers.
        for (int sink = 0; sink < state.nodes.length && !state.searchLimited; sink++) {
            Node node = state.nodes[sink];
            if (node.kind() != Kind.BATTERY) continue;
            // Batteries in ID order charge only from generators, never from other batteries, each
            // taking routes until its charge allowance, free capacity, throughput or reachable
            // generation runs out. Generators forbidden for that battery are skipped as route
            // origins.
            while (state.chargeRemaining[sink] > 0 && state.stored[sink] < node.capacity()
                    && state.nodeRemaining[sink] > 0 && !state.searchLimited) {
                Path path = state.findPath(
                        sink,
                        Kind.GENERATOR,
                        forbiddenCharging.getOrDefault(node.id(), Set.of())
                );
                if (path == null) break;
                // Requested output is the smaller of the remaining charge allowance and free
                // capacity; reserve may cut it to the route's deliverable amount. Example:
                // allowance 40, capacity 100, stored 75 asks for 25.
                long requested = Math.min(
                        state.chargeRemaining[sink],
                        node.capacity() - state.stored[sink]
                );
                // Committed at once because nothing in this phase is rolled back; each reservation
                // adds at least one unit of output, reducing chargeRemaining, so the loop ends.
                Reservation reservation = state.reserve(path, requested);
                state.commitMetrics(reservation);
            }
        }

        // result throws IllegalStateException if the energy totals fail to balance.
        return state.result(tick);
    }

    /**
     * Previews how much of each consumer's requested demand can be routed,
     * without changing any state: every reservation is rolled back.
     */
    public static Map<Long, Long> routeBudgets(
            List<Node> nodes,
            List<Link> links,
            Map<Long, Long> maximumDemandByConsumer,
            Map<Long, Set<Long>> forbiddenSourcesByConsumer
    ) {
        // Delegates with no deferred generators.
        return routeBudgets(
                nodes,
                links,
                maximumDemandByConsumer,
                forbiddenSourcesByConsumer,
                Set.of()
        );
    }

    /**
     * Same routing as solve's private phase, but each consumer is evaluated alone against the
     * whole network: its reservations are undone before the next consumer, so budgets do not
     * compete. Consumers absent from the demand map are not reported. Once the shared step limit
     * is hit, that consumer and every later one report their full requested demand.
     */
    public static Map<Long, Long> routeBudgets(
            List<Node> nodes,
            List<Link> links,
            Map<Long, Long> maximumDemandByConsumer,
            Map<Long, Set<Long>> forbiddenSourcesByConsumer,
            Set<Long> deferredGeneratorIds
    ) {
        Map<Long, Long> requested = Map.copyOf(Objects.requireNonNull(
                maximumDemandByConsumer
        ));
        Map<Long, Set<Long>> forbidden = new HashMap<>();
        Objects.requireNonNull(forbiddenSourcesByConsumer).forEach((id, sources) -> {
            forbidden.put(Objects.requireNonNull(id), Set.copyOf(sources));
        });
        Set<Long> unknownConsumers = new HashSet<>(requested.keySet());
        unknownConsumers.addAll(forbidden.keySet());
        Set<Long> unknownSources = new HashSet<>();
        forbidden.values().forEach(unknownSources::addAll);
        // Demands must lie in 0 to MAX_ROUTE_BUDGET_DEMAND; the largest sizes the virtual supply.
        // Example: a largest demand of 4,096 gives virtualInput 4,096,000, since efficiency is at
        // least 1 permille.
        long maximum = 0;
        for (long demand : requested.values()) {
            if (demand < 0 || demand > MAX_ROUTE_BUDGET_DEMAND) {
                throw new IllegalArgumentException(
                        "Route preview demand exceeds its bounded limit"
                );
            }
            maximum = Math.max(maximum, demand);
        }
        // Supplies are replaced by a bounded virtual input large enough to
        // cover the largest requested demand at any loss.
        long virtualInput = Math.multiplyExact(maximum, 1_000L);
        Objects.requireNonNull(nodes);
        Objects.requireNonNull(links);
        if (nodes.size() > MAX_NODES || links.size() > MAX_LINKS) {
            throw new IllegalArgumentException(
                    "Distribution graph exceeds the configured size limit"
            );
        }
        // Only generator and battery supply is capped; topology, demand and
        // losses stay as given.
        List<Node> structuralNodes = new ArrayList<>(nodes.size());
        for (Node node : nodes) {
            Objects.requireNonNull(node);
            // A generator's supply becomes its throughput capped at virtualInput, regardless of
            // its actual generation, so the preview measures route capacity rather than this
            // tick's output.
            if (node.kind() == Kind.GENERATOR) {
                structuralNodes.add(Node.generator(
                        node.id(),
                        node.tier(),
                        node.throughput(),
                        Math.min(node.throughput(), virtualInput)
                ));
            } else if (node.kind() == Kind.BATTERY) {
                // A battery is rebuilt full, with stored and capacity both the smallest of
                // virtualInput, throughput and discharge limit, and no charge allowance; its given
                // charge state is not used.
                long funded = Math.min(
                        virtualInput,
                        Math.min(node.throughput(), node.dischargeLimit())
                );
                structuralNodes.add(Node.battery(
                        node.id(),
                        node.tier(),
                        node.throughput(),
                        funded,
                        funded,
                        0,
                        node.dischargeLimit()
                ));
            } else {
                structuralNodes.add(node);
            }
        }
        // State repeats the size, null, duplicate and link checks and validates
        // deferredGeneratorIds.
        State state = new State(structuralNodes, links, deferredGeneratorIds);
        for (int index = 0; index < state.nodes.length; index++) {
            Node node = state.nodes[index];
            if (node.kind() == Kind.CONSUMER) unknownConsumers.remove(node.id());
            if (node.kind() == Kind.GENERATOR || node.kind() == Kind.BATTERY) {
                unknownSources.remove(node.id());
            }
        }
        if (!unknownConsumers.isEmpty() || !unknownSources.isEmpty()) {
            throw new IllegalArgumentException(
                    "Route preview options must identify graph consumers and sources"
            );
        }
        // Filled in node ID order, so the returned map iterates by ascending consumer ID.
        Map<Long, Long> budgets = new LinkedHashMap<>();
        for (int sink = 0; sink < state.nodes.length; sink++) {
            Node node = state.nodes[sink];
            Long demand = requested.get(node.id());
            if (demand == null) continue;
            long remaining = demand;
            List<Reservation> transaction = new ArrayList<>();
            try {
                while (remaining > 0 && !state.searchLimited) {
                    Set<Long> excluded = forbidden.getOrDefault(
                            node.id(),
                            Set.of()
                    );
                    Path path = state.findPath(sink, Kind.GENERATOR, excluded);
                    if (path == null && !state.searchLimited) {
                        path = state.findPath(sink, Kind.BATTERY, excluded);
                    }
                    if (path == null) {
                        break;
                    }
                    Reservation reservation = state.reserve(path, remaining);
                    transaction.add(reservation);
                    remaining -= reservation.output;
                }
                // The budget is the delivered output, demand minus what could not be routed.
                // Example: demand 30 with 12 unroutable gives 18.
                budgets.put(
                        node.id(),
                        state.searchLimited ? demand : demand - remaining
                );
            } finally {
                // Runs even if routing throws, so State is back at full capacity before the next
                // consumer.
                for (int i = transaction.size() - 1; i >= 0; i--) {
                    state.rollback(transaction.get(i));
                }
            }
        }
        return Collections.unmodifiableMap(budgets);
    }

    /**
     * Tentatively routes energy to the sinks under an input cap and returns the
     * input used; with unitOnly, the input of the first reservation made. All
     * reservations are rolled back before returning.
     */
    private static long probePublic(State state, List<Integer> sinks,
                                    Map<Long, Set<Long>> denied,
                                    long cap, boolean unitOnly) {
        // Loads the cap as the input budget; the caller must have set publicService, since
        // findPath and reserve consult publicInputRemaining only in public mode.
        state.publicInputRemaining = cap;
        List<Reservation> reservations = new ArrayList<>();
        try {
            for (int sink : sinks) {
                Node node = state.nodes[sink];
                // In unit mode each sink asks for one unit, or nothing if its demand is zero.
                long missing = unitOnly ? Math.min(1, node.demand()) : node.demand();
                while (missing > 0 && !state.searchLimited) {
                    Path path = state.findPath(sink, Kind.GENERATOR,
                            denied.get(node.id()));
                    if (path == null && !state.searchLimited) {
                        path = state.findPath(sink, Kind.BATTERY,
                                denied.get(node.id()));
                    }
                    if (path == null) break;
                    Reservation reservation = state.reserve(path, missing);
                    reservations.add(reservation);
                    missing -= reservation.output;
                    // Returns on the first successful reservation; the finally block still undoes
                    // it.
                    if (unitOnly) return reservation.input;
                }
            }
            // Input used is the cap minus what is left of the budget; a step-limited probe reports
            // 0, and so does a unit probe that finds no route for any sink.
            return state.searchLimited ? 0 : cap - state.publicInputRemaining;
        } finally {
            // Undoing in public mode also refunds publicInputRemaining, so the budget is back at
            // cap on exit.
            for (int i = reservations.size() - 1; i >= 0; i--) {
                state.rollback(reservations.get(i));
            }
        }
    }

    /**
     * Mutable working copy of one graph: ID-sorted nodes and links, remaining budgets per node and
     * link, flow accumulators, and scratch arrays reused by every breadth-first search. Budgets
     * change only through reserve and rollback; flows and totals only through commitMetrics.
     */
    private static final class State {
        final Node[] nodes;
        final Link[] links;
        /**
         * incoming[i] lists arcs whose energy can flow into node i; searches walk these from a
         * sink back toward sources.
         */
        final List<Arc>[] incoming;
        /**
         * Throughput left per node, reduced by each route's input at every node on it, source and
         * sink included.
         */
        final long[] nodeRemaining;
        /**
         * Capacity left per link, indexed like the sorted links array.
         */
        final long[] linkRemaining;
        final long[] generationRemaining;
        final long[] stored;
        final long[] chargeRemaining;
        final long[] dischargeRemaining;
        final boolean[] powered;
        final MutableFlow[] flows;
        /**
         * Holds the epoch of the last search that reached each node, so seen and the other scratch
         * arrays need no clearing between searches.
         */
        final int[] seen;
        /**
         * Neighbor one step closer to the sink, -1 at the sink; nextEdge is the link used for that
         * step.
         */
        final int[] next;
        final int[] nextEdge;
        /**
         * Cumulative loss permille from a node to the sink, capped at 999.
         */
        final int[] pathLoss;
        /**
         * Largest input a route from this node to the sink can carry, given the budgets met so
         * far.
         */
        final long[] bottleneck;
        /**
         * Each node is enqueued at most once per search, so the node count is enough room.
         */
        final int[] queue;
        /**
         * Total generation and initial storage, fixed at construction for the balance check in
         * result.
         */
        final long generation;
        final long initialStored;
        final Set<Long> deferredGenerators;
        /**
         * Incremented once per search; every search that increments it also spends a step or hits
         * the limit, so it stays within MAX_SEARCH_STEPS plus one.
         */
        int searchEpoch;
        /**
         * Steps spent across all searches on this State; never reset.
         */
        int searchSteps;
        /**
         * Set once the step limit is hit and never cleared; findPath then returns null
         * immediately.
         */
        boolean searchLimited;
        long consumption;
        long loss;
        /**
         * Non-null only during a public group's phase, including its probes.
         */
        PublicChargingGroup publicService;
        /**
         * Input budget left for the current owner or probe; used only while publicService is set.
         */
        long publicInputRemaining;

        /**
         * Validates and indexes the graph; the lists are turned into new arrays before sorting, so
         * the caller's lists keep their order.
         */
        @SuppressWarnings("unchecked")
        State(List<Node> suppliedNodes, List<Link> suppliedLinks,
              Set<Long> deferredGeneratorIds) {
            Objects.requireNonNull(suppliedNodes, "nodes");
            Objects.requireNonNull(suppliedLinks, "links");
            this.deferredGenerators = Set.copyOf(
                    Objects.requireNonNull(deferredGeneratorIds, "deferredGeneratorIds")
            );
            if (suppliedNodes.size() > MAX_NODES || suppliedLinks.size() > MAX_LINKS) {
                throw new IllegalArgumentException(
                        "Distribution graph exceeds the configured size limit"
                );
            }
            this.nodes = suppliedNodes.toArray(Node[]::new);
            this.links = suppliedLinks.toArray(Link[]::new);
            for (Node node : nodes) {
                Objects.requireNonNull(node, "node");
            }
            for (Link link : links) {
                Objects.requireNonNull(link, "link");
            }
            // Deterministic topology and tied-route order are functions of
            // stable IDs, not of the caller's list order.
            Arrays.sort(nodes, Comparator.comparingLong(Node::id));
            // Links are ordered by every field, so the same links given in any order get the same
            // edge indices and arc order.
            Arrays.sort(
                    links,
                    Comparator.comparingLong(Link::from)
                            .thenComparingLong(Link::to)
                            .thenComparing(Link::transformer)
                            .thenComparingLong(Link::capacity)
                            .thenComparingInt(Link::lossPermille)
            );
            int count = nodes.length;
            this.incoming = new List[count];
            this.nodeRemaining = new long[count];
            this.linkRemaining = new long[links.length];
            this.generationRemaining = new long[count];
            this.stored = new long[count];
            this.chargeRemaining = new long[count];
            this.dischargeRemaining = new long[count];
            this.powered = new boolean[count];
            this.flows = new MutableFlow[count];
            this.seen = new int[count];
            this.next = new int[count];
            this.nextEdge = new int[count];
            this.pathLoss = new int[count];
            this.bottleneck = new long[count];
            this.queue = new int[count];
            Map<Long, Integer> indices = new HashMap<>();
            Set<Long> unknownDeferred = new HashSet<>(deferredGenerators);
            long generated = 0;
            long initial = 0;
            try {
                for (int i = 0; i < count; i++) {
                    Node node = nodes[i];
                    if (node.kind() == Kind.GENERATOR) {
                        unknownDeferred.remove(node.id());
                    }
                    // put returns the earlier index when an ID repeats, which marks a duplicate.
                    if (indices.put(node.id(), i) != null) {
                        throw new IllegalArgumentException("Duplicate node ID: " + node.id());
                    }
                    incoming[i] = new ArrayList<>();
                    nodeRemaining[i] = node.throughput();
                    generationRemaining[i] = node.generation();
                    stored[i] = node.stored();
                    chargeRemaining[i] = node.chargeLimit();
                    dischargeRemaining[i] = node.dischargeLimit();
                    // Each node's flow starts with its full generation recorded.
                    flows[i] = new MutableFlow(node.generation());
                    generated = Math.addExact(generated, node.generation());
                    initial = Math.addExact(initial, node.stored());
                }
                // The sum is discarded; it only proves generation plus initial storage fits in a
                // long, which the comparison in result relies on.
                Math.addExact(generated, initial);
            } catch (ArithmeticException overflow) {
                throw new IllegalArgumentException(
                        "Total available energy exceeds Long.MAX_VALUE",
                        overflow
                );
            }
            this.generation = generated;
            this.initialStored = initial;
            if (!unknownDeferred.isEmpty()) {
                throw new IllegalArgumentException(
                        "Deferred source IDs must refer to generators in this graph"
                );
            }

            Set<EdgeKey> uniqueEdges = new HashSet<>();
            for (int i = 0; i < links.length; i++) {
                Link link = links[i];
                Integer from = indices.get(link.from());
                Integer to = indices.get(link.to());
                if (from == null || to == null) {
                    throw new IllegalArgumentException("Link references an unknown node");
                }
                // sameTier equal to transformer means an ordinary link crossing tiers or a
                // transformer within one tier; both are rejected.
                boolean sameTier = nodes[from].tier() == nodes[to].tier();
                if (sameTier == link.transformer()) {
                    throw new IllegalArgumentException(
                            "Only explicit transformers may cross voltage tiers"
                    );
                }
                if (link.transformer()) {
                    if (nodes[from].kind() != Kind.CONDUCTOR
                            || nodes[to].kind() != Kind.CONDUCTOR) {
                        throw new IllegalArgumentException(
                                "Transformer links require conductor port endpoints"
                        );
                    }
                }
                // Ordinary cables are undirected, so both orientations count as
                // the same link; transformers are directed.
                EdgeKey key = link.transformer()
                        ? new EdgeKey(link.from(), link.to(), true)
                        : new EdgeKey(
                        Math.min(link.from(), link.to()),
                        Math.max(link.from(), link.to()),
                        false
                );
                if (!uniqueEdges.add(key)) {
                    throw new IllegalArgumentException("Duplicate link");
                }
                linkRemaining[i] = link.capacity();
                // The arc sits on the receiving node. Ordinary links get a second arc the other
                // way; transformers do not, so routes cross them only from -> to.
                incoming[to].add(new Arc(from, i));
                if (!link.transformer()) {
                    incoming[from].add(new Arc(to, i));
                }
            }
            // Sorting by sending node ID, then edge index, fixes the order neighbors are tried,
            // which decides ties between equally short routes.
            for (var arcs : incoming) {
                arcs.sort(Comparator
                        .comparingLong((Arc arc) -> nodes[arc.from].id())
                        .thenComparingInt(Arc::edge));
            }
        }

        /**
         * Example: with deferred generator 2 and ordinary generator 4, a sink that can reach both
         * gets a route from 4; one that can reach only 2 gets its route on the second search.
         * Battery searches ignore the deferred set.
         */
        Path findPath(int sink, Kind sourceKind, Set<Long> forbiddenSources) {
            Path preferred = findPath(sink, sourceKind, forbiddenSources, false);
            // Deferred generators are searched only when no other generator
            // can reach the sink.
            if (preferred == null && sourceKind == Kind.GENERATOR
                    && !deferredGenerators.isEmpty() && !searchLimited) {
                return findPath(sink, sourceKind, forbiddenSources, true);
            }
            return preferred;
        }

        /**
         * Breadth-first search from the sink backward over incoming arcs, returning the first
         * source discovered, which has the fewest hops; ties follow arc order. Only conductors are
         * expanded as intermediate nodes. Each node keeps the loss and input limit of the route
         * that first reached it, and no lower-loss route is sought.
         */
        private Path findPath(int sink, Kind sourceKind, Set<Long> forbiddenSources,
                              boolean deferredOnly) {
            // An exhausted sink cannot accept any route, so no steps are spent.
            if (nodeRemaining[sink] == 0 || searchLimited) return null;
            // A fresh epoch makes every seen mark from earlier searches stale.
            int epoch = ++searchEpoch;
            int head = 0;
            int tail = 0;
            queue[tail++] = sink;
            seen[sink] = epoch;
            next[sink] = -1;
            pathLoss[sink] = 0;
            // Input at the sink is bounded by its throughput and, in public mode, by the remaining
            // owner or probe budget.
            bottleneck[sink] = publicService == null
                    ? nodeRemaining[sink]
                    : Math.min(nodeRemaining[sink], publicInputRemaining);

            while (head < tail) {
                // Dequeues and arc visits both count as steps; hitting the limit aborts with null
                // and leaves searchLimited set.
                if (!takeSearchStep()) {
                    return null;
                }
                int current = queue[head++];
                for (Arc arc : incoming[current]) {
                    if (!takeSearchStep()) {
                        return null;
                    }
                    int predecessor = arc.from;
                    // Skips nodes already reached in this search and any node or link with nothing
                    // left.
                    if (seen[predecessor] == epoch || nodeRemaining[predecessor] == 0
                            || linkRemaining[arc.edge] == 0) {
                        continue;
                    }
                    Node node = nodes[predecessor];
                    // Consumers, and sources of the other kind, neither carry routes nor end them.
                    if (node.kind() != Kind.CONDUCTOR && node.kind() != sourceKind) continue;
                    // A generator is usable only when its deferred membership matches this pass:
                    // non-deferred in the first pass, deferred in the retry.
                    if (node.kind() == Kind.GENERATOR
                            && deferredGenerators.contains(node.id()) != deferredOnly) {
                        continue;
                    }
                    // Forbidden sources are skipped only as route origins;
                    // conductors remain passable.
                    if (node.kind() == sourceKind
                            && forbiddenSources.contains(node.id())) {
                        continue;
                    }
                    // In public mode routes may end only at the group's own sources.
                    if (node.kind() == sourceKind && publicService != null
                            && !publicService.sources().contains(node.id())) {
                        continue;
                    }
                    // Losses add rather than compound. Example: conductors of 100 and 200 permille
                    // give 300, so 1,000 input yields 700 output. Sources and sinks have zero
                    // loss, so only conductors and transformer links contribute.
                    int nodeLoss = node.lossPermille() + links[arc.edge].lossPermille();
                    // Capping at 999 keeps efficiency at least 1 permille, so inputForOutput never
                    // divides by zero.
                    int lossWeight = Math.min(999, pathLoss[current] + nodeLoss);
                    // Route input is limited by the tightest node or link budget between here and
                    // the sink, since reserve charges the same input to each of them.
                    long limit = Math.min(
                            bottleneck[current],
                            Math.min(nodeRemaining[predecessor], linkRemaining[arc.edge])
                    );
                    // A source further caps the input by the energy it can release now.
                    if (node.kind() == sourceKind) {
                        long available = sourceKind == Kind.GENERATOR
                                ? generationRemaining[predecessor]
                                : Math.min(stored[predecessor], dischargeRemaining[predecessor]);
                        // In public mode a battery gives only charge above its group floor; one at
                        // or below its floor offers nothing.
                        if (publicService != null && sourceKind == Kind.BATTERY) {
                            available = Math.min(available, Math.max(0L, stored[predecessor]
                                    - publicService.batteryFloors()
                                    .getOrDefault(node.id(), 0L)));
                        }
                        limit = Math.min(limit, available);
                    }
                    // Skips a candidate that could not deliver even one unit. Example: limit 1 at
                    // 900 permille efficiency yields floor(0.9) = 0.
                    if (outputForInput(limit, 1000 - lossWeight) == 0) continue;

                    // Recorded before returning so buildPath can follow next from the source.
                    next[predecessor] = current;
                    nextEdge[predecessor] = arc.edge;
                    // Sources end the search when discovered and are never enqueued.
                    if (node.kind() == sourceKind) {
                        return buildPath(predecessor, lossWeight, limit);
                    }
                    seen[predecessor] = epoch;
                    pathLoss[predecessor] = lossWeight;
                    bottleneck[predecessor] = limit;
                    queue[tail++] = predecessor;
                }
            }
            return null;
        }

        /**
         * Counts one step or, at the limit, sets searchLimited for the rest of this State's life
         * and refuses.
         */
        private boolean takeSearchStep() {
            if (searchSteps >= MAX_SEARCH_STEPS) {
                searchLimited = true;
                return false;
            }
            searchSteps++;
            return true;
        }

        /**
         * Follows next from the source to the sink, whose next is -1, giving nodes ordered source
         * first and edges where edges[i] joins nodes[i] and nodes[i + 1]. Example: generator, one
         * conductor, consumer gives three nodes and two edges.
         */
        private Path buildPath(int source, int lossWeight, long maxInput) {
            int length = 1;
            for (int node = source; next[node] != -1; node = next[node]) {
                length++;
            }
            int[] routeNodes = new int[length];
            int[] routeEdges = new int[length - 1];
            int current = source;
            for (int i = 0; i < length; i++) {
                routeNodes[i] = current;
                if (i < routeEdges.length) {
                    routeEdges[i] = nextEdge[current];
                }
                current = next[current];
            }
            return new Path(routeNodes, routeEdges, lossWeight, maxInput);
        }

        /**
         * Output is the request capped by what maxInput can deliver; input is the least that
         * produces that output. Example: maxInput 100 at 300 permille loss can deliver 70, and a
         * request of 50 uses input ceil(50,000 / 700) = 72. Since output is at most floor(maxInput
         * * efficiency / 1000), input never exceeds maxInput, so no budget goes negative.
         */
        Reservation reserve(Path path, long requestedOutput) {
            long output = Math.min(requestedOutput, outputForInput(
                    path.maxInput,
                    1000 - path.lossPermille
            ));
            long input = inputForOutput(output, 1000 - path.lossPermille);
            // findPath returns only routes able to deliver a unit, and callers ask for positive
            // amounts, so reaching this means an invariant broke.
            if (output <= 0 || input <= 0) {
                throw new IllegalStateException("A route reservation must deliver energy");
            }
            int source = path.nodes[0];
            int sink = path.nodes[path.nodes.length - 1];
            // The source pays the input; a battery source loses both charge and discharge
            // allowance.
            if (nodes[source].kind() == Kind.GENERATOR) {
                generationRemaining[source] -= input;
            } else {
                stored[source] -= input;
                dischargeRemaining[source] -= input;
            }
            // A battery sink gains the output, not the input, and uses up charge allowance by the
            // same amount.
            if (nodes[sink].kind() == Kind.BATTERY) {
                stored[sink] += output;
                chargeRemaining[sink] -= output;
            }
            // Every node on the route, both ends included, is charged the full input.
            for (int node : path.nodes) {
                nodeRemaining[node] -= input;
            }
            for (int edge : path.edges) {
                linkRemaining[edge] -= input;
            }
            if (publicService != null) {
                publicInputRemaining -= input;
            }
            return new Reservation(path, input, output);
        }

        /**
         * Exact inverse of reserve. It reads publicService as it is now, so it must run in the
         * same mode as the reserve it undoes, and only before commitMetrics, whose records it does
         * not undo.
         */
        void rollback(Reservation reservation) {
            var path = reservation.path;
            int source = path.nodes[0];
            int sink = path.nodes[path.nodes.length - 1];
            if (nodes[source].kind() == Kind.GENERATOR) {
                generationRemaining[source] += reservation.input;
            } else {
                stored[source] += reservation.input;
                dischargeRemaining[source] += reservation.input;
            }
            if (nodes[sink].kind() == Kind.BATTERY) {
                stored[sink] -= reservation.output;
                chargeRemaining[sink] += reservation.output;
            }
            for (int node : path.nodes) {
                nodeRemaining[node] += reservation.input;
            }
            for (int edge : path.edges) {
                linkRemaining[edge] += reservation.input;
            }
            if (publicService != null) {
                publicInputRemaining += reservation.input;
            }
        }

        /**
         * Records a reservation in flows and totals; budgets were already taken by reserve.
         */
        void commitMetrics(Reservation reservation) {
            Path path = reservation.path;
            // Exact total loss is allocated to carriers in proportion to their
            // integer losses. Remainders follow stable path order.
            long routeLoss = reservation.input - reservation.output;
            long[] nodeLoss = new long[path.nodes.length];
            long[] edgeLoss = new long[path.edges.length];
            allocateLoss(path, routeLoss, nodeLoss, edgeLoss);

            // cursor carries the energy along the route from source to sink, losing each carrier's
            // share. Example: input 72, output 50, conductors of 100 and 200 permille lose 8 and
            // 14; they see inputs 72 and 64 and outputs 64 and 50, and the consumer receives 50.
            long cursor = reservation.input;
            for (int i = 0; i < path.nodes.length; i++) {
                MutableFlow flow = flows[path.nodes[i]];
                // Counts full input at each node, matching how reserve charged nodeRemaining.
                flow.throughputUsed += reservation.input;
                if (i > 0) {
                    // The source has no incoming route energy; its release shows only as output.
                    flow.input += cursor;
                }
                flow.lost += nodeLoss[i];
                cursor -= nodeLoss[i];
                if (i < path.edges.length) {
                    // The sink has no next edge, so it records no output.
                    flow.output += cursor;
                    flow.lost += edgeLoss[i];
                    cursor -= edgeLoss[i];
                }
            }
            // Shares sum exactly to routeLoss, so the cursor must land on the delivered output.
            if (cursor != reservation.output) {
                throw new IllegalStateException("Route loss accounting does not balance");
            }

            int source = path.nodes[0];
            int sink = path.nodes[path.nodes.length - 1];
            // A battery source records input as discharged; a battery sink records output as
            // charged, and any other sink counts toward consumption.
            if (nodes[source].kind() == Kind.BATTERY) {
                flows[source].discharged += reservation.input;
            }
            if (nodes[sink].kind() == Kind.BATTERY) {
                flows[sink].charged += reservation.output;
            } else {
                flows[sink].consumed += reservation.output;
                consumption += reservation.output;
            }
            loss += routeLoss;
        }

        /**
         * Splits routeLoss among the route's nodes and links by their loss permille with floor
         * shares, then hands leftover units one each to positive-weight carriers in source-to-sink
         * order. Example: loss 22 over weights 100 and 200 gives floors 7 and 14, and the one
         * leftover unit goes to the first, giving 8 and 14.
         */
        private void allocateLoss(Path path, long routeLoss, long[] nodeLoss, long[] edgeLoss) {
            // A lossless route leaves both arrays at zero; any positive loss implies a positive
            // total weight, so the division below has a nonzero divisor.
            if (routeLoss == 0) return;
            long totalWeight = 0;
            for (int node : path.nodes) {
                totalWeight += nodes[node].lossPermille();
            }
            for (int edge : path.edges) {
                totalWeight += links[edge].lossPermille();
            }
            long allocated = 0;
            for (int i = 0; i < path.nodes.length; i++) {
                nodeLoss[i] = proportionalShare(
                        routeLoss,
                        nodes[path.nodes[i]].lossPermille(),
                        totalWeight
                );
                allocated += nodeLoss[i];
                if (i < path.edges.length) {
                    edgeLoss[i] = proportionalShare(
                            routeLoss,
                            links[path.edges[i]].lossPermille(),
                            totalWeight
                    );
                    allocated += edgeLoss[i];
                }
            }
            long remainder = routeLoss - allocated;
            // Each floor share falls short by less than one unit, so the remainder is below the
            // number of positive-weight carriers and this single pass places all of it.
            for (int i = 0; i < path.nodes.length && remainder > 0; i++) {
                if (nodes[path.nodes[i]].lossPermille() > 0) {
                    nodeLoss[i]++;
                    remainder--;
                }
                if (i < path.edges.length && remainder > 0
                        && links[path.edges[i]].lossPermille() > 0) {
                    edgeLoss[i]++;
                    remainder--;
                }
            }
            if (remainder != 0) {
                throw new IllegalStateException("Loss remainder could not be allocated");
            }
        }

        /**
         * Builds the Result in node ID order. The balance generation + initialStored = finalStored
         * + consumption + loss + curtailed holds because every reserved input either reaches a
         * sink or is lost, and unreserved generation is curtailed.
         */
        Result result(long tick) {
            Map<Long, Long> batteryValues = new LinkedHashMap<>();
            Map<Long, Boolean> consumerValues = new LinkedHashMap<>();
            Map<Long, Flow> flowValues = new LinkedHashMap<>();
            long finalStored = 0;
            long curtailed = 0;
            for (int i = 0; i < nodes.length; i++) {
                Node node = nodes[i];
                if (node.kind() == Kind.BATTERY) {
                    batteryValues.put(node.id(), stored[i]);
                    finalStored += stored[i];
                }
                if (node.kind() == Kind.CONSUMER) {
                    consumerValues.put(node.id(), powered[i]);
                }
                flowValues.put(node.id(), flows[i].freeze());
                // Only generators have generation, so other nodes add zero.
                curtailed += generationRemaining[i];
            }
            if (generation + initialStored != finalStored + consumption + loss + curtailed) {
                throw new IllegalStateException("Distribution energy accounting does not balance");
            }
            return new Result(
                    tick,
                    batteryValues,
                    consumerValues,
                    flowValues,
                    generation,
                    consumption,
                    loss,
                    curtailed,
                    initialStored,
                    finalStored,
                    searchLimited
            );
        }
    }

    /**
     * Accumulates one node's totals during commitMetrics; freeze returns an immutable Flow
     * snapshot.
     */
    private static final class MutableFlow {
        long throughputUsed;
        long input;
        long output;
        final long generated;
        long consumed;
        long charged;
        long discharged;
        long lost;

        MutableFlow(long generated) {
            this.generated = generated;
        }

        Flow freeze() {
            return new Flow(throughputUsed, input, output, generated,
                    consumed, charged, discharged, lost);
        }
    }

    /**
     * An arc into the node whose incoming list holds it: from is the sending node's index and edge
     * the link index.
     */
    private record Arc(int from, int edge) {
    }

    /**
     * Duplicate-detection key: ordinary links store sorted endpoints so A-B and B-A collide, while
     * transformers keep direction so A->B and B->A stay distinct.
     */
    private record EdgeKey(long from, long to, boolean transformer) {
    }

    /**
     * Nodes run from source to sink, edges join consecutive nodes, lossPermille is the capped
     * route loss, and maxInput is the largest input the route can carry.
     */
    private record Path(int[] nodes, int[] edges, int lossPermille, long maxInput) {
    }

    /**
     * input is taken at the source and every carrier; output reaches the sink; their difference is
     * the route loss.
     */
    private record Reservation(Path path, long input, long output) {
    }

    /**
     * Output delivered for an integer input at the given efficiency, rounded
     * down: floor(input * efficiencyPermille / 1000) without the full product.
     */
    private static long outputForInput(long input, int efficiencyPermille) {
        // Example: input 1,234 at 700 permille gives 1 * 700 + 234 * 700 / 1000 = 700 + 163 = 863,
        // the floor of 863.8. Splitting by 1000 keeps the products small for large inputs.
        return (input / 1_000) * efficiencyPermille + (input % 1_000) * efficiencyPermille / 1_000;
    }

    /**
     * Smallest integer input needed to deliver the given output, rounded up.
     */
    private static long inputForOutput(long output, int efficiencyPermille) {
        // The second term is a ceiling division of the leftover. Example: output 50 at 700
        // permille gives 0 + (50,000 + 699) / 700 = 72, and 72 input delivers floor(50.4) = 50.
        return (output / efficiencyPermille) * 1_000
                + (output % efficiencyPermille * 1_000
                + efficiencyPermille - 1) / efficiencyPermille;
    }

    /**
     * Example: amount 22, weight 200, total weight 300 gives 0 * 200 + 22 * 200 / 300 = 14.
     */
    private static long proportionalShare(long amount, int weight, long totalWeight) {
        // Equivalent to floor(amount * weight / totalWeight) for nonnegative
        // values, without forming the full product.
        return amount / totalWeight * weight
                + amount % totalWeight * weight / totalWeight;
    }

}
