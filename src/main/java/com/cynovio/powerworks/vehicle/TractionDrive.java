/*
 * Spends exactly 8 energy from the battery on each tick where propulsion is requested and at least
 * 8 is stored. Otherwise it returns the state unchanged and reports the tick as unpowered.
 */
package com.cynovio.powerworks.vehicle;

import java.util.Objects;

/** Propulsion sink on the traction battery. Each powered tick consumes a fixed amount of energy. */
public final class TractionDrive {
    public static final long ENERGY_PER_TICK = 8L;

    private TractionDrive() {}

    public static DriveResult tick(TractionBatteryState state, boolean requested) {
        Objects.requireNonNull(state, "state");
        // With less than 8 stored, the tick is skipped instead of taking a partial amount. This
        // keeps DriveResult's exact-amount rule satisfiable: stored 7 consumes 0.
        if (!requested || state.stored() < ENERGY_PER_TICK) {
            return new DriveResult(state, 0L, false);
        }
        TractionBatteryState.Change change = state.extract(ENERGY_PER_TICK, ENERGY_PER_TICK);
        return new DriveResult(change.after(), change.moved(), true);
    }

    public record DriveResult(TractionBatteryState after, long consumed, boolean powered) {
        public DriveResult {
            Objects.requireNonNull(after, "after");
            // consumed must be 8 when powered and 0 when not.
            if (consumed != (powered ? ENERGY_PER_TICK : 0L)) {
                throw new IllegalArgumentException("Propulsion requires exactly one paid tick");
            }
        }
    }
}
