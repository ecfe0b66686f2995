// Stand-in for Pumps and Pistons' transfer hoses: fuel pumps a hose transfer is using.
package dev.rosenvik.pumpsandpistons.transfer;

import dev.rosenvik.pumpsandpistons.block.entity.FuelPumpBlockEntity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class TransferHoseManager {
    private static final Set<FuelPumpBlockEntity> BUSY = Collections.newSetFromMap(new WeakHashMap<>());

    private TransferHoseManager() {
    }

    public static void setBusy(FuelPumpBlockEntity pump, boolean busy) {
        if (busy) BUSY.add(pump);
        else BUSY.remove(pump);
    }

    public static boolean isPumpBusy(FuelPumpBlockEntity pump) {
        return BUSY.contains(pump);
    }
}
