package com.cynovio.powerworks.industry;

/**
 * Exact authorization for a bounded transfer-pump stroke.
 *
 * <p>A selection must be a positive multiple of {@link #QUANTUM_ML} no larger than {@link #MAX_STROKE_ML}, priced at
 * {@link #ENERGY_PER_LITRE} energy per litre rounded up to whole energy.</p>
 */
public final class TransferPumpWorkContract {
    public static final int MAX_STROKE_ML = 2_500;
    public static final int QUANTUM_ML = 10;
    public static final int ENERGY_PER_LITRE = 8;

    private TransferPumpWorkContract() {}

    public static long energyRequired(int exactMl) {
        // Valid strokes are 10, 20, …, 2,500 ml; anything else throws instead of being rounded.
        if (exactMl <= 0 || exactMl > MAX_STROKE_ML || exactMl % QUANTUM_ML != 0) {
            throw new IllegalArgumentException("Invalid selected transfer quantity");
        }
        // At 8 per litre, a 10 ml stroke costs 1 and a 2,500 ml stroke costs 20. The long cast
        // guards the product.
        return (exactMl * (long) ENERGY_PER_LITRE + 999L) / 1000L;
    }

    public static void validateOffer(int exactMl, long quotedEnergy) {
        if (energyRequired(exactMl) != quotedEnergy) {
            throw new IllegalArgumentException("Transfer quote has a different quantity or price");
        }
    }

    public static boolean matchesReservation(int selectedMl, long selectedEnergy, int reservedMl, long reservedEnergy) {
        // An invalid offer throws rather than returning false.
        validateOffer(selectedMl, selectedEnergy);
        return selectedMl == reservedMl && selectedEnergy == reservedEnergy;
    }
}
