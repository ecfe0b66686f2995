/*
 * Holds a single mutable energy count for one voltage tier, bounded by a fixed capacity and by
 * separate per-call input and output caps. Receive and extract follow the same pattern: clamp the
 * request, then commit only when not simulating. A simulated call therefore returns exactly what
 * the real call would move if nothing changes in between. Every read and write of the count
 * synchronizes on the store itself, which is also the lock EnergyTransfer takes.
 */
package com.cynovio.powerworks.energy;

import java.util.Objects;

/** Deterministic fixed-capacity internal energy storage with transfer rate limits. */
public final class EnergyStore implements EnergyStorage {

    private final long capacity;
    private final long maxInputPerTransfer;
    private final long maxOutputPerTransfer;
    private final VoltageTier tier;

    /**
     * Kept within 0..capacity: receive adds at most capacity minus stored, extract removes at most
     * stored, and restoreStored clamps.
     */
    private long stored;

    public EnergyStore(
            long capacity,
            long maxInputPerTransfer,
            long maxOutputPerTransfer,
            VoltageTier tier) {
        if (capacity < 0 || maxInputPerTransfer < 0 || maxOutputPerTransfer < 0) {
            throw new IllegalArgumentException(
                    "Capacity and transfer limits must be nonnegative");
        }
        this.capacity = capacity;
        this.maxInputPerTransfer = maxInputPerTransfer;
        this.maxOutputPerTransfer = maxOutputPerTransfer;
        this.tier = Objects.requireNonNull(tier, "tier");
    }

    @Override
    public synchronized long receive(long requested, boolean simulate) {
        if (requested <= 0) {
            return 0;
        }
        // Example: capacity 100, stored 90, input cap 64 and a request of 50 give min(50, min(64,
        // 10)) = 10.
        long accepted = Math.min(requested, Math.min(maxInputPerTransfer, capacity - stored));
        if (!simulate) {
            stored += accepted;
        }
        return accepted;
    }

    @Override
    public synchronized long extract(long requested, boolean simulate) {
        if (requested <= 0) {
            return 0;
        }
        long extracted = Math.min(requested, Math.min(maxOutputPerTransfer, stored));
        if (!simulate) {
            stored -= extracted;
        }
        return extracted;
    }

    @Override
    public synchronized long stored() {
        return stored;
    }

    @Override
    public long capacity() {
        return capacity;
    }

    @Override
    public VoltageTier tier() {
        return tier;
    }

    public long maxInputPerTransfer() {
        return maxInputPerTransfer;
    }

    public long maxOutputPerTransfer() {
        return maxOutputPerTransfer;
    }

    public synchronized void restoreStored(long stored) {
        this.stored = Math.clamp(stored, 0L, capacity);
    }
}
