// Stand-in for Pumps and Pistons' refuelling of vehicles at a fuel pump: no car refuels at a pump here.
package dev.rosenvik.pumpsandpistons;

import dev.rosenvik.pumpsandpistons.block.entity.FuelPumpBlockEntity;

public final class FuelPumpVehicleIntegration {
    private FuelPumpVehicleIntegration() {
    }

    public static boolean isPumpBusy(FuelPumpBlockEntity pump) {
        return false;
    }
}
