// Stand-in for Minecraft's FlowingFluid: a fluid with source and flowing forms of every amount.
package net.minecraft.world.level.material;

import java.util.HashMap;
import java.util.Map;

public class FlowingFluid extends Fluid {
    private final Map<Integer, FluidState> flowing = new HashMap<>();

    FlowingFluid(String family, boolean source) { super(family, source); }

    /** The shared state of the flowing fluid for an amount (1..8) and falling flag. */
    public FluidState getFlowing(int amount, boolean falling) {
        FlowingFluid flow = (FlowingFluid) getFlowing();
        return flow.flowing.computeIfAbsent(amount * 2 + (falling ? 1 : 0), k -> new FluidState(flow, amount, falling));
    }

    public Fluid getFlowing() { return Fluids.FLOWING_WATER; }
}
