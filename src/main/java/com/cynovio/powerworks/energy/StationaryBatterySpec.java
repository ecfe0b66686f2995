/*
 * Fixes the stationary battery's capacity and single per-call transfer cap, and builds a matching
 * low-voltage EnergyStore from them.
 */
package com.cynovio.powerworks.energy;

/** Canonical numbers for the stationary energy store. */
public final class StationaryBatterySpec {
    public static final long CAPACITY = 65_536L;

    public static final long TRANSFER = 64L;

    private StationaryBatterySpec() {}

    public static EnergyStore createStore() {
        return new EnergyStore(CAPACITY, TRANSFER, TRANSFER, VoltageTier.LV);
    }
}
