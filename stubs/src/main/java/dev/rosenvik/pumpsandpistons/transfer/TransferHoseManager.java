// Stand-in for Pumps and Pistons' transfer hoses: no hose transfer uses a fuel pump here.
package dev.rosenvik.pumpsandpistons.transfer;

import dev.rosenvik.pumpsandpistons.block.entity.FuelPumpBlockEntity;

public final class TransferHoseManager {
    private TransferHoseManager() {
    }

    public static boolean isPumpBusy(FuelPumpBlockEntity pump) {
        return false;
    }
}
