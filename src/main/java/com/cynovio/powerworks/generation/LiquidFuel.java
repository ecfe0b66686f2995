/*
 * Liquid fuel types with the energy each millilitre yields, looked up by stored name.
 */
package com.cynovio.powerworks.generation;

public enum LiquidFuel {
    NONE(0),
    CRUDE(4),
    PETROL(8),
    DIESEL(12);

    private final long energyPerMillilitre;

    LiquidFuel(final long energyPerMillilitre) {
        this.energyPerMillilitre = energyPerMillilitre;
    }

    public long energyPerMillilitre() {
        return energyPerMillilitre;
    }

    /**
     * Names must match a constant exactly, case included; any other name gives NONE, which carries
     * zero energy.
     */
    public static LiquidFuel parse(final String name) {
        try {
            return valueOf(name);
        } catch (final IllegalArgumentException ignored) {
            return NONE;
        }
    }
}
