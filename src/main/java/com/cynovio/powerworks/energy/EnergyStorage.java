/*
 * Common contract for energy holders: charge, capacity, tier, and simulated or real transfers;
 * available defaults to true.
 */
package com.cynovio.powerworks.energy;

public interface EnergyStorage {
    long stored();

    long capacity();

    VoltageTier tier();

    long receive(long amount, boolean simulate);

    long extract(long amount, boolean simulate);

    default boolean available() {
        return true;
    }
}
