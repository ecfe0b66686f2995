/*
 * Caps charging at 32 energy per tick. offer reports how much the battery can take next, and
 * receive passes the incoming amount to the battery's own receive with that cap.
 */
package com.cynovio.powerworks.vehicle;

import java.util.Objects;

/** Charging of the battery, limited to 32 energy per tick. */
public final class TractionCharge {
    public static final long MAX_INPUT_PER_TICK = 32L;

    private TractionCharge() {}

    public static long offer(TractionBatteryState state) {
        Objects.requireNonNull(state, "state");
        // The free space capped at 32. Capacity 100 with stored 90 offers 10.
        return Math.min(MAX_INPUT_PER_TICK, state.capacity() - state.stored());
    }

    public static TractionBatteryState.Change receive(TractionBatteryState state, long offered) {
        Objects.requireNonNull(state, "state");
        if (offered < 0) throw new IllegalArgumentException("Offered energy must be nonnegative");
        return state.receive(offered, MAX_INPUT_PER_TICK);
    }
}
