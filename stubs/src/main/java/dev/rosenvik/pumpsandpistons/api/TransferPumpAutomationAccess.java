// Stand-in for Pumps and Pistons' TransferPumpAutomationAccess: whether automation may run a transfer pump between two machines.
package dev.rosenvik.pumpsandpistons.api;

import dev.rosenvik.pumpsandpistons.block.entity.TransferPumpBlockEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class TransferPumpAutomationAccess {
    private TransferPumpAutomationAccess() {
    }

    /** The consent must be the pump's own, and both machines must be live fluid endpoints in the pump's level. */
    public static boolean permits(UUID consent, ServerLevel level, TransferPumpBlockEntity pump, BlockEntity source,
            BlockEntity target) {
        return consent != null && consent.equals(pump.motorConsent()) && pump.getLevel() == level
                && source != null && target != null && source != target
                && !source.isRemoved() && !target.isRemoved()
                && MachineFluidAccess.resolve(source, pump.endpointSide(true).getOpposite()) != null
                && MachineFluidAccess.resolve(target, pump.endpointSide(false).getOpposite()) != null;
    }
}
