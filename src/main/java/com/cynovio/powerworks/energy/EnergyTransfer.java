/*
 * Moves energy between two same-tier stores, and runs other work while holding the monitors of
 * several stores. Monitors are acquired in ascending identity-hash order, so two threads locking
 * overlapping stores cannot wait on each other in a cycle. When two stores share an identity hash
 * their relative order is not fixed, so one global lock is taken first to serialize every such
 * case.
 */
package com.cynovio.powerworks.energy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/** Consistent pairwise transfers that lock stores in a fixed order to avoid deadlock. */
public final class EnergyTransfer {

    /**
     * Taken before any store lock only when identity hashes tie, so callers that cannot agree on
     * an order run one at a time.
     */
    private static final Object IDENTITY_COLLISION_LOCK = new Object();

    private EnergyTransfer() {}

    public static long transfer(EnergyStore source, EnergyStore destination, long requested) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(destination, "destination");
        // Stores of different tiers never exchange energy here; TransformerService handles that
        // case.
        if (source == destination || source.tier() != destination.tier() || requested <= 0) {
            return 0;
        }
        return withLockedStores(
                source,
                destination,
                () -> {
                    // Both simulations run while both locks are held, so their minimum is still
                    // exact when committed and neither side moves more than the other.
                    long amount = Math.min(
                            source.extract(requested, true),
                            destination.receive(requested, true));
                    source.extract(amount, false);
                    destination.receive(amount, false);
                    return amount;
                });
    }

    static <T> T withLockedStores(
            EnergyStore first,
            EnergyStore second,
            Supplier<T> operation) {
        int firstHash = System.identityHashCode(first);
        int secondHash = System.identityHashCode(second);
        if (firstHash == secondHash) {
            synchronized (IDENTITY_COLLISION_LOCK) {
                return withOrderedLocks(first, second, operation);
            }
        }
        return firstHash < secondHash
                ? withOrderedLocks(first, second, operation)
                : withOrderedLocks(second, first, operation);
    }

    static <T> T withLockedStores(List<EnergyStore> stores, Supplier<T> operation) {
        List<EnergyStore> ordered = new ArrayList<>();
        IdentityHashMap<EnergyStore, Boolean> seen = new IdentityHashMap<>();
        for (EnergyStore store : stores) {
            Objects.requireNonNull(store, "store");
            // Duplicates are dropped by identity, so each store is locked once and a repeated
            // store is not mistaken for a hash tie.
            if (seen.put(store, Boolean.TRUE) == null) {
                ordered.add(store);
            }
        }
        ordered.sort(Comparator.comparingInt(System::identityHashCode));
        for (int index = 1; index < ordered.size(); index++) {
            if (System.identityHashCode(ordered.get(index - 1))
                    == System.identityHashCode(ordered.get(index))) {
                synchronized (IDENTITY_COLLISION_LOCK) {
                    return withOrderedLocks(ordered, 0, operation);
                }
            }
        }
        return withOrderedLocks(ordered, 0, operation);
    }

    private static <T> T withOrderedLocks(
            List<EnergyStore> stores,
            int index,
            Supplier<T> operation) {
        // An empty list reaches this base case at once, so the operation runs with no store
        // locked.
        if (index == stores.size()) {
            return operation.get();
        }
        // Each level holds one monitor and recurses, so all monitors are held, nested in list
        // order, while the operation runs, and they are released in reverse as the calls return.
        synchronized (stores.get(index)) {
            return withOrderedLocks(stores, index + 1, operation);
        }
    }

    private static <T> T withOrderedLocks(
            EnergyStore first,
            EnergyStore second,
            Supplier<T> operation) {
        synchronized (first) {
            synchronized (second) {
                return operation.get();
            }
        }
    }
}
