/*
 * Holds an immutable description of a public charging group: consumer ids mapped to owners, source
 * ids, reserve floors per source, total input and a limit per owner, all copied and checked on
 * construction. The static shares methods split a budget among owners by water-filling. The owner
 * order rotates with the tick, so rounding leftovers move between owners. The four-argument
 * overload first funds each owner's minimum input, but only when a plain equal split would leave
 * some owner with a positive amount below that minimum.
 */
package com.cynovio.powerworks.distribution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public record PublicChargingGroup(Map<Long, UUID> consumers, Set<Long> sources,
        Map<Long, Long> batteryFloors, long totalInput, Map<UUID, Long> ownerLimits) {
    public PublicChargingGroup {
        consumers = Map.copyOf(consumers);
        sources = Set.copyOf(sources);
        batteryFloors = Map.copyOf(batteryFloors);
        ownerLimits = Map.copyOf(ownerLimits);
        // Requires at least one consumer, at most 8,192 consumers and sources, input between 0 and
        // 1,000,000, floors only on listed sources, and exactly one limit per distinct owner.
        if (consumers.isEmpty() || consumers.size() > 8_192 || sources.size() > 8_192
                || totalInput < 0 || totalInput > 1_000_000
                || !sources.containsAll(batteryFloors.keySet())
                || !ownerLimits.keySet().equals(new HashSet<>(consumers.values()))) {
            throw new IllegalArgumentException("Invalid public charging group");
        }
        for (UUID owner : consumers.values()) {
            if (owner.equals(new UUID(0, 0))) {
                throw new IllegalArgumentException("Zero owner");
            }
        }
        for (long limit : ownerLimits.values()) {
            if (limit < 0 || limit > 1_000_000) {
                throw new IllegalArgumentException("Invalid owner limit");
            }
        }
        for (long floor : batteryFloors.values()) {
            if (floor < 0) {
                throw new IllegalArgumentException("Negative battery reserve");
            }
        }
    }

    // Fully grants requests below the equal split, then divides what is left evenly;
    // the order rotates with the tick so the remainder moves between owners.
    static Map<UUID, Long> shares(Map<UUID, Long> requests, long budget, long tick) {
        List<UUID> sorted = requests.keySet().stream().sorted().toList();
        ArrayList<UUID> order = new ArrayList<>(sorted);
        // Owners are sorted by UUID, then rotated left by tick modulo the owner count; with three
        // owners, tick 4 starts at the second. Math.max avoids modulo by zero when requests are
        // empty.
        Collections.rotate(order, -(int) (tick % Math.max(1, order.size())));
        HashMap<UUID, Long> result = new HashMap<>();
        for (UUID id : order) {
            result.put(id, 0L);
        }
        ArrayList<UUID> active = new ArrayList<>(order);
        // Each pass fully grants anyone asking no more than the current equal share, then
        // recomputes. For example, budget 10 with A=2, B=5, C=9: the share is 3, so A gets 2 and 8
        // remains; the new share is 4, so B and C get 4 each.
        while (budget > 0 && !active.isEmpty()) {
            long equal = budget / active.size();
            boolean removed = false;
            Iterator<UUID> iterator = active.iterator();
            while (iterator.hasNext()) {
                UUID id = iterator.next();
                long wanted = requests.get(id);
                if (wanted <= equal) {
                    result.put(id, wanted);
                    budget -= wanted;
                    iterator.remove();
                    removed = true;
                }
            }
            // Grants shrink the budget and the active list, so the equal share must be recomputed
            // before anything is split.
            if (removed) {
                continue;
            }
            equal = budget / active.size();
            // Leftover units go one each to the earliest active owners in rotated order; for
            // example, budget 7 between two owners gives 4 and 3.
            long remainder = budget % active.size();
            for (UUID id : active) {
                result.put(id, equal + (remainder-- > 0 ? 1 : 0));
            }
            break;
        }
        return Map.copyOf(result);
    }

    static Map<UUID, Long> shares(Map<UUID, Long> requests,
            Map<UUID, Long> minimumInput, long budget, long tick) {
        Map<UUID, Long> equal = shares(requests, budget, tick);
        // minimumInput needs an entry for every requested owner, because its values are unboxed
        // here and below.
        if (equal.entrySet().stream().noneMatch(entry -> entry.getValue() > 0
                && entry.getValue() < minimumInput.get(entry.getKey()))) {
            return equal;
        }
        ArrayList<UUID> order = new ArrayList<>(requests.keySet().stream().sorted().toList());
        Collections.rotate(order, -(int) (tick % Math.max(1, order.size())));
        HashMap<UUID, Long> result = new HashMap<>();
        HashMap<UUID, Long> extraRequests = new HashMap<>();
        for (UUID owner : order) {
            long minimum = minimumInput.get(owner);
            long wanted = requests.get(owner);
            // A minimum is funded only if it is positive, within the owner's request and still
            // within the budget. Owners are visited in rotated order, so with budget 10 and
            // minimums A=6 and B=6, only the first is funded.
            long funded = minimum > 0 && minimum <= wanted && minimum <= budget ? minimum : 0L;
            result.put(owner, funded);
            budget -= funded;
            if (funded > 0) {
                extraRequests.put(owner, wanted - funded);
            }
        }
        if (!extraRequests.isEmpty()) {
            // The remaining budget is water-filled over what funded owners still want; unfunded
            // owners stay at zero.
            shares(extraRequests, budget, tick).forEach((owner, amount) -> result.merge(owner, amount, Long::sum));
        }
        return Map.copyOf(result);
    }
}
