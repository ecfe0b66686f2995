/*
 * Holds one battery's identity, capacity and stored energy as an immutable value. receive and
 * extract never change it; each returns a Change that pairs the resulting state with the amount
 * moved. The compact constructor requires a positive capacity and 0 <= stored <= capacity, so
 * every instance is in range, including those built by empty and load. load turns bad saved fields
 * into a LoadStatus instead of throwing, and only a VALID result carries a state.
 */
package com.cynovio.powerworks.vehicle;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Immutable model of the energy in one vehicle battery. The nil UUID is rejected as an identity.
 */
public record TractionBatteryState(UUID id, long capacity, long stored) {
    /**
     * The only save version load accepts; any other value gives UNSUPPORTED_VERSION.
     */
    public static final int VERSION = 1;

    public TractionBatteryState {
        Objects.requireNonNull(id, "id");
        if (isNil(id)) throw new IllegalArgumentException("Battery ID must not be nil");
        validateCapacity(capacity);
        if (stored < 0 || stored > capacity) {
            throw new IllegalArgumentException("Stored energy must be within battery capacity");
        }
    }

    public static TractionBatteryState empty(UUID id, long capacity) {
        return new TractionBatteryState(id, capacity, 0L);
    }

    public Change receive(long offered, long maxReceive) {
        validateLimit(maxReceive);
        // A nonpositive offer or a zero limit returns this same instance with nothing moved;
        // validateLimit has already rejected a negative limit.
        if (offered <= 0 || maxReceive == 0) return new Change(this, 0L);
        // The amount is the smallest of the offer, the limit and the free space. With capacity
        // 100, stored 90, offered 50 and limit 32 it is min(50, min(32, 10)) = 10. The free space
        // is never negative because of the constructor's range rule.
        long received = Math.min(offered, Math.min(maxReceive, capacity - stored));
        // A full battery moves 0 and reuses this instance rather than building an equal copy.
        return new Change(received == 0 ? this : new TractionBatteryState(id, capacity, stored + received), received);
    }

    public Change extract(long requested, long maxExtract) {
        validateLimit(maxExtract);
        if (requested <= 0 || maxExtract == 0) return new Change(this, 0L);
        // Bounded by stored, so stored - extracted never goes below zero. With stored 5, requested
        // 8 and limit 8, 5 is moved.
        long extracted = Math.min(requested, Math.min(maxExtract, stored));
        return new Change(extracted == 0 ? this : new TractionBatteryState(id, capacity, stored - extracted), extracted);
    }

    /**
     * Validates saved battery data against the expected capacity.
     */
    public static LoadResult load(int version, UUID id, long savedCapacity, long savedStored, long expectedCapacity) {
        // An invalid expected capacity throws instead of returning a status.
        validateCapacity(expectedCapacity);
        // The checks run in this order and the first failure decides the status. A save with the
        // wrong version and a nil id reports UNSUPPORTED_VERSION.
        if (version != VERSION) return invalid(LoadStatus.UNSUPPORTED_VERSION);
        if (id == null || isNil(id)) return invalid(LoadStatus.INVALID_ID);
        if (savedCapacity != expectedCapacity) return invalid(LoadStatus.INVALID_CAPACITY);
        // savedCapacity already equals expectedCapacity here, so a stored value passing this check
        // cannot make the constructor below throw.
        if (savedStored < 0 || savedStored > expectedCapacity) return invalid(LoadStatus.INVALID_STORED);
        return new LoadResult(Optional.of(new TractionBatteryState(id, expectedCapacity, savedStored)), LoadStatus.VALID);
    }

    public record Change(TractionBatteryState after, long moved) {
        public Change {
            Objects.requireNonNull(after, "after");
            if (moved < 0) throw new IllegalArgumentException("Moved energy must be nonnegative");
        }
    }

    public enum LoadStatus {
        VALID,
        UNSUPPORTED_VERSION,
        INVALID_ID,
        INVALID_CAPACITY,
        INVALID_STORED
    }

    /**
     * An invalid load carries no battery state.
     */
    public record LoadResult(Optional<TractionBatteryState> state, LoadStatus status) {
        public LoadResult {
            Objects.requireNonNull(state, "state");
            Objects.requireNonNull(status, "status");
            // Presence and VALID must match both ways: a VALID status without a state throws, and
            // so does any other status with a state.
            if (state.isPresent() != (status == LoadStatus.VALID)) {
                throw new IllegalArgumentException("Only a valid load may expose a battery state");
            }
        }

        public boolean valid() {
            return state.isPresent();
        }
    }

    private static LoadResult invalid(LoadStatus status) {
        return new LoadResult(Optional.empty(), status);
    }

    private static boolean isNil(UUID id) {
        return id.getMostSignificantBits() == 0L && id.getLeastSignificantBits() == 0L;
    }

    private static void validateCapacity(long value) {
        if (value <= 0) throw new IllegalArgumentException("Battery capacity must be positive");
    }

    private static void validateLimit(long value) {
        if (value < 0) throw new IllegalArgumentException("Transfer limit must be nonnegative");
    }
}
