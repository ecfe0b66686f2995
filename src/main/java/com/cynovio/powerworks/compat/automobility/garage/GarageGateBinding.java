/*
 * Registers Automobility's garage transfer checks with VehicleGarageGate, but only when
 * GarageTransferAccess is present at runtime.
 */
package com.cynovio.powerworks.compat.automobility.garage;

import com.cynovio.powerworks.vehicle.VehicleGarageGate;

import io.github.foundationgames.automobility.automobile.garage.GarageTransferAccess;
import io.github.foundationgames.automobility.entity.AutomobileEntity;

public final class GarageGateBinding {
    private GarageGateBinding() {}

    public static void bindIfPresent() {
        try {
            // Passing false for initialize only probes for the class without running its static
            // initializer; if the class is absent, binding silently does nothing.
            Class.forName("io.github.foundationgames.automobility.automobile.garage.GarageTransferAccess", false,
                GarageGateBinding.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            return;
        }
        // The last two lambdas accept any entity and answer false for anything that is not an
        // AutomobileEntity.
        VehicleGarageGate.bind(GarageTransferAccess::blocked, GarageTransferAccess::quietLoading,
            entity -> entity instanceof AutomobileEntity car && GarageTransferAccess.blocked(car),
            entity -> entity instanceof AutomobileEntity car && GarageTransferAccess.quietLoading(car));
    }
}
