/*
 * Holds validated charging limits, where a zero total means charging is off, and computes a
 * capacity's reserve share rounded up.
 */
package com.cynovio.powerworks.access;

/**
 * Remembered community-charging limits.
 */
public record PublicChargingPolicy(long totalInput, long perOwnerInput, int reservePercent) {
    public static final long MAX_INPUT = 1_000_000L;
    public static final PublicChargingPolicy OFF = new PublicChargingPolicy(0L, 0L, 25);

    public PublicChargingPolicy {
        if (totalInput < 0L || totalInput > MAX_INPUT
                || perOwnerInput < 0L || perOwnerInput > totalInput
                || totalInput > 0L && perOwnerInput == 0L
                || reservePercent < 0 || reservePercent > 100) {
            throw new IllegalArgumentException("Invalid public charging limits");
        }
    }

    public boolean enabled() {
        return totalInput > 0L;
    }

    /** Uses exact integer arithmetic so large stored capacities do not overflow. */
    public long reserve(long capacity) {
        if (capacity < 0L) throw new IllegalArgumentException("Negative capacity");
        // Gives the ceiling of capacity × percent / 100: 250 at 25 percent is 2 × 25 + (50 × 25 +
        // 99) / 100 = 50 + 13 = 63.
        return capacity / 100L * reservePercent + (capacity % 100L * reservePercent + 99L) / 100L;
    }
}
