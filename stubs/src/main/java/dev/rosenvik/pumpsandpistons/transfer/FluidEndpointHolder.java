// Stand-in for Pumps and Pistons' own machines as fluid endpoints (pumpjack, refinery, fuel pump).
package dev.rosenvik.pumpsandpistons.transfer;

import dev.rosenvik.pumpsandpistons.api.MachineFluidAccess;

import net.minecraft.core.Direction;

public interface FluidEndpointHolder {
    MachineFluidAccess.Endpoint fluidEndpoint(Direction face);
}
