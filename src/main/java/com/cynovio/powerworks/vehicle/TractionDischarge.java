package com.cynovio.powerworks.vehicle;

import java.util.Objects;

/**
 * Discharging from the battery, limited per tick. Only the charge above the reserve may be
 * taken out.
 */
public final class TractionDischarge {
    public static final long MAX_OUTPUT_PER_TICK = 32L;

    private TractionDischarge() {}

    /** One fifth of the capacity, rounded up. */
    public static long reserve(TractionBatteryState state) {
        Objects.requireNonNull(state, "state");
        long capacity = state.capacity();
        // Division with one added for any remainder avoids adding to the capacity, so it cannot
        // overflow. Capacity 12 gives 2 + 1 = 3, and capacity 10 gives 2.
        return capacity / 5L + (capacity % 5L == 0L ? 0L : 1L);
    }

    public static long offer(TractionBatteryState state) {
        Objects.requireNonNull(state, "state");
        // Capacity 100 has reserve 20, so stored 30 offers 10 and stored 15 offers 0 because of
        // the clamp. Stored 200 offers the cap of 32.
        return Math.min(MAX_OUTPUT_PER_TICK, Math.max(0L, state.stored() - reserve(state)));
    }

    public static TractionBatteryState.Change discharge(TractionBatteryState state, long requested) {
        Objects.requireNonNull(state, "state");
        if (requested < 0) throw new IllegalArgumentException("Requested energy must be nonnegative");
        // The offer becomes the extract limit, so a discharge never reaches into the reserve or
        // moves more than 32 in one tick.
        return state.extract(requested, offer(state));
    }
}
