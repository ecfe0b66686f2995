// Stand-in for Minecraft's EnvironmentAttributes: the environment attributes the mod reads.
package net.minecraft.world.attribute;

public class EnvironmentAttributes {
    public static final EnvironmentAttribute<Boolean> WATER_EVAPORATES =
            new EnvironmentAttribute<>("minecraft:gameplay/water_evaporates", false);
}
