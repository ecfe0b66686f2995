/*
 * Wraps an Authority callback so that holders can demand a quiet change against an exact target
 * tag, or a publication for a car. Each demand is passed straight to the authority, which decides
 * whether to accept it.
 */
package com.cynovio.powerworks.compat.automobility.garage;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import net.minecraft.nbt.Tag;

public final class GarageEngineMutationPermit {
    private final Authority authority;

    GarageEngineMutationPermit(Authority authority) {
        this.authority = authority;
    }

    public void requireQuiet(AutomobileEntity car, Tag exactTarget) {
        authority.quiet(car, exactTarget);
    }

    public void requirePublication(AutomobileEntity car) {
        authority.publication(car);
    }

    interface Authority {
        void quiet(AutomobileEntity car, Tag exactTarget);

        void publication(AutomobileEntity car);
    }
}
