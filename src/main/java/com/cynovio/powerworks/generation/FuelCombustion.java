/*
 * Pure arithmetic over residual energy and whole fuel units. offer reports how much energy could
 * be supplied, capped at maxOutput. consume takes the energy actually used and returns how many
 * units to burn and the leftover to carry forward. consume recomputes offer from the same inputs
 * so it can check the used amount against it.
 */
package com.cynovio.powerworks.generation;

/**
 * Allocates accumulated thermal energy across whole, indivisible fuel units without discarding
 * energy or retaining fractional fuel.
 */
public final class FuelCombustion {
    private FuelCombustion() {
    }

    /**
     * Residual 30, 2 units of 100 and a cap of 250 needs 3 units to fill, so it offers 30 + 200 =
     * 230; with 3 units it offers 250.
     */
    public static long offer(
            final long residualEnergy,
            final long availableFuelUnits,
            final long energyPerUnit,
            final long maxOutput
    ) {
        validate(residualEnergy, availableFuelUnits, energyPerUnit, maxOutput);
        if (residualEnergy >= maxOutput) {
            return maxOutput;
        }
        final long missing = maxOutput - residualEnergy;
        final long unitsForFullOutput = unitsFor(missing, energyPerUnit);
        if (availableFuelUnits >= unitsForFullOutput) {
            return maxOutput;
        }
        return residualEnergy + availableFuelUnits * energyPerUnit;
    }

    public static Consumption consume(
            final long residualEnergy,
            final long availableFuelUnits,
            final long energyPerUnit,
            final long maxOutput,
            final long usedEnergy
    ) {
        final long offered = offer(residualEnergy, availableFuelUnits, energyPerUnit, maxOutput);
        // Using more than the offer would require fuel that is missing or output above the cap.
        if (usedEnergy < 0 || usedEnergy > offered) {
            throw new IllegalArgumentException(
                    "usedEnergy must be between zero and the offered energy");
        }
        // The residual covers the use, so no fuel burns.
        if (usedEnergy <= residualEnergy) {
            return new Consumption(0, residualEnergy - usedEnergy);
        }
        // Burns whole units for the shortfall and keeps the rest: residual 30, use 250 and 100 per
        // unit give a shortfall of 220, 3 units, remainder 20 and a new residual of 80, so 30 +
        // 300 = 250 + 80.
        final long missing = usedEnergy - residualEnergy;
        final long consumedUnits = unitsFor(missing, energyPerUnit);
        final long remainder = missing % energyPerUnit;
        final long residual = remainder == 0 ? 0 : energyPerUnit - remainder;
        return new Consumption(consumedUnits, residual);
    }

    /**
     * Ceiling division for a positive amount: 220 over 100 gives 3, and 200 over 100 gives 2.
     */
    private static long unitsFor(final long positiveEnergy, final long energyPerUnit) {
        return 1 + ((positiveEnergy - 1) / energyPerUnit);
    }

    private static void validate(
            final long residualEnergy,
            final long availableFuelUnits,
            final long energyPerUnit,
            final long maxOutput
    ) {
        if (residualEnergy < 0) {
            throw new IllegalArgumentException("residualEnergy must be nonnegative");
        }
        if (availableFuelUnits < 0) {
            throw new IllegalArgumentException("availableFuelUnits must be nonnegative");
        }
        if (energyPerUnit <= 0) {
            throw new IllegalArgumentException("energyPerUnit must be positive");
        }
        if (maxOutput < 0) {
            throw new IllegalArgumentException("maxOutput must be nonnegative");
        }
    }

    /**
     * Units to remove from the fuel store, and the energy to pass into the next call as
     * residualEnergy.
     */
    public record Consumption(long fuelUnitsConsumed, long residualEnergy) {
    }
}
