// Stand-in for Pumps and Pistons' can filling at a fuel pump: pumps busy filling a can.
package dev.rosenvik.pumpsandpistons;

import dev.rosenvik.pumpsandpistons.block.entity.FuelPumpBlockEntity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class PumpCanTransferManager {
    private static final Set<FuelPumpBlockEntity> BUSY = Collections.newSetFromMap(new WeakHashMap<>());

    private PumpCanTransferManager() {
    }

    public static void setBusy(FuelPumpBlockEntity pump, boolean busy) {
        if (busy) BUSY.add(pump);
        else BUSY.remove(pump);
    }

    public static boolean isPumpBusy(FuelPumpBlockEntity pump) {
        return BUSY.contains(pump);
    }
}
