/*
 * Prices pumpjack work at 80 energy per litre, rounded up to whole energy, and checks that a
 * selected quantity and price still agree when they are reserved and paid. Every check recomputes
 * the price through energyRequired. A selection whose price disagrees therefore throws before any
 * reservation or payment comparison is made. The Selection record runs the same checks, so each
 * constructed instance already holds a consistent pair.
 */
package com.cynovio.powerworks.industry;

/**
 * A pumpjack selection carries its exact quantity and whole energy price, which are checked again at reservation and payment.
 */
public final class PumpjackWorkContract {
    public static final int ENERGY_PER_LITRE = 80;

    private PumpjackWorkContract() {}

    /** Whole energy for the exact quantity, rounded up. */
    public static long energyRequired(int exactMl) {
        if (exactMl <= 0) throw new IllegalArgumentException("Pumpjack selection must be positive");
        // Multiplying in long keeps large quantities from overflowing int, and adding 999 before
        // dividing rounds up: 1 ml gives 1079/1000 = 1, 1000 ml gives 80, and 1001 ml gives
        // 81079/1000 = 81.
        return (exactMl * (long) ENERGY_PER_LITRE + 999L) / 1000L;
    }

    public static void validateSelection(int selectedMl, long selectedEnergy) {
        if (energyRequired(selectedMl) != selectedEnergy) {
            throw new IllegalArgumentException("Pumpjack selection has a different quantity or price");
        }
    }

    /**
     * An inconsistent selection throws here instead of returning false. Only a consistent
     * selection is compared field by field with the reservation.
     */
    public static boolean matchesReservation(int selectedMl, long selectedEnergy, int reservedMl, long reservedEnergy) {
        validateSelection(selectedMl, selectedEnergy);
        return selectedMl == reservedMl && selectedEnergy == reservedEnergy;
    }

    public static void validatePayment(int selectedMl, long selectedEnergy, long consumed) {
        validateSelection(selectedMl, selectedEnergy);
        if (consumed != selectedEnergy) throw new IllegalArgumentException("Pumpjack payment must equal the selected price");
    }

    /** Immutable selection whose quantity and price are validated on construction. */
    public record Selection(int amountMl, long energyRequired) {
        /**
         * The compact constructor rejects a mismatched pair, so of() is the way to build one from
         * a quantity alone.
         */
        public Selection { validateSelection(amountMl, energyRequired); }
        public static Selection of(int amountMl) { return new Selection(amountMl, PumpjackWorkContract.energyRequired(amountMl)); }
        public boolean matchesReservation(int reservedMl, long reservedEnergy) { return PumpjackWorkContract.matchesReservation(amountMl, energyRequired, reservedMl, reservedEnergy); }
        public void validatePayment(long consumed) { PumpjackWorkContract.validatePayment(amountMl, energyRequired, consumed); }
    }
}
