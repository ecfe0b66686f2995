package com.cynovio.powerworks.vehicle;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Per-vehicle index of outstanding energy activities and at most one garage
 * owner.  An owner can only be acquired while the key has no activity, and no
 * new activity may begin while an owner is held.
 */
public final class GarageQuiescenceIndex<K> {

    public enum Kind {
        CABLE,
        PREPARED_EXPORT,
        PREPARED_PAYMENT,
        VALIDATED_CHARGE,
        CONTROLLER_COMMIT,
        QUIET_DEBIT,
        PENDING_PUBLICATION,
        OWNER_MUTATION
    }

    /**
     * Only non-empty sets are stored, because Activity.close removes an emptied set. containsKey
     * therefore means the key has outstanding activity.
     */
    private final Map<K, Set<Activity>> activities = new HashMap<>();
    /**
     * At most one owner per key. acquire only puts an owner when busy is false.
     */
    private final Map<K, Owner> owners = new HashMap<>();

    /** One outstanding energy activity for a key. */
    public final class Activity implements AutoCloseable {
        private final K key;
        private Kind kind;
        private boolean closed;

        private Activity(K key, Kind kind) {
            this.key = key;
            this.kind = kind;
        }

        public Kind kind() {
            return kind;
        }

        /** Replace this activity's current reason with another one. */
        public void stage(Kind next) {
            if (closed) throw new IllegalStateException("Closed energy resource");
            // Restaging neither rechecks the owner nor moves the activity, so the key stays busy
            // under its new reason.
            kind = java.util.Objects.requireNonNull(next);
        }

        @Override
        public void close() {
            if (closed) return;
            // The set exists here: begin added this activity, and the closed flag keeps this
            // removal to one time.
            var entries = activities.get(key);
            // Activity keeps identity equality, so only this instance leaves the set, even when
            // other activities share its kind.
            entries.remove(this);
            if (entries.isEmpty()) activities.remove(key);
            closed = true;
        }
    }

    public final class Owner implements AutoCloseable {
        private final K key;
        private final UUID transaction;
        private final long generation;
        private boolean closed;

        private Owner(K key, UUID transaction, long generation) {
            this.key = key;
            this.transaction = transaction;
            this.generation = generation;
        }

        /** Only the registered unclosed owner with this transaction and generation matches. */
        public boolean current(UUID transaction, long generation) {
            // The identity check against the registry means a closed or replaced owner never
            // matches, even with the same transaction and generation.
            return !closed
                   && owners.get(key) == this
                   && this.transaction.equals(transaction)
                   && this.generation == generation;
        }

        @Override
        public void close() {
            if (closed) return;
            // The two-argument remove clears the entry only while it still maps to this owner.
            owners.remove(key, this);
            closed = true;
        }
    }

    /** Start an energy activity; refused while a garage owner holds the key. */
    public Activity begin(K key, Kind kind) {
        java.util.Objects.requireNonNull(key);
        java.util.Objects.requireNonNull(kind);
        if (ownerHeld(key)) throw new IllegalStateException("Garage owns vehicle");
        var resource = new Activity(key, kind);
        activities.computeIfAbsent(key, ignored -> new HashSet<>()).add(resource);
        return resource;
    }

    /**
     * Acquire for one transaction/generation.  Returns null while the key
     * already has an owner or any activity.
     */
    public Owner acquire(K key, UUID transaction, long generation) {
        java.util.Objects.requireNonNull(key);
        java.util.Objects.requireNonNull(transaction);
        // Generation 0 and negative values are rejected, so every owner carries a positive
        // generation.
        if (generation < 1) throw new IllegalArgumentException("Positive generation required");
        // Contention is reported as null, not as an exception. Callers must check the result.
        if (busy(key)) return null;
        var owner = new Owner(key, transaction, generation);
        owners.put(key, owner);
        return owner;
    }

    /** A key with an owner is ineligible for new energy activities. */
    public boolean ownerHeld(K key) {
        return owners.containsKey(key);
    }

    public boolean busy(K key) {
        return ownerHeld(key) || activities.containsKey(key);
    }

    /** Return the current energy reasons for the key. */
    public Set<Kind> reasons(K key) {
        var result = EnumSet.noneOf(Kind.class);
        for (var resource : activities.getOrDefault(key, Set.of()))
            result.add(resource.kind);
        // The EnumSet collapses duplicate kinds. The result is unmodifiable, and empty for a key
        // with no activity.
        return Set.copyOf(result);
    }
}
