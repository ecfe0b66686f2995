// Stand-in for Minecraft's Fluids: the vanilla fluids, registered under minecraft ids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only empty and the two water fluids are registered, unlike Minecraft, which also has lava.
 */
public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid("", false));
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new FlowingFluid("water", false));
    public static final FlowingFluid WATER = register("water", new FlowingFluid("water", true));

    private Fluids() {}

    private static <T extends Fluid> T register(String path, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(path), fluid);
    }
}
