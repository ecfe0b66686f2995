package com.cynovio.powerworks.energy;

/** The two electrical domains used by generation, storage and building equipment. */
public enum VoltageTier {
    /**
     * Tiers are compared by identity. Equal tiers transfer directly, and different tiers need a
     * transformer.
     */
    LV(240),
    HV(20_000);

    private final int nominalVoltage;

    VoltageTier(int nominalVoltage) {
        this.nominalVoltage = nominalVoltage;
    }

    public int nominalVoltage() {
        return nominalVoltage;
    }
}
