// Stand-in for Pumps and Pistons' MachineTransferReservations: tanks held by a pending or running transfer.
package dev.rosenvik.pumpsandpistons.api;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class MachineTransferReservations {
    private static final Map<BlockEntity, Integer> HELD = new IdentityHashMap<>();

    private MachineTransferReservations() {
    }

    public static synchronized void hold(BlockEntity machine) {
        HELD.merge(machine, 1, Integer::sum);
    }

    public static synchronized void release(BlockEntity machine) {
        HELD.computeIfPresent(machine, (key, count) -> count <= 1 ? null : count - 1);
    }

    public static synchronized boolean isBusy(BlockEntity machine) {
        return HELD.containsKey(machine);
    }
}
