// Stand-in for the Pumps and Pistons Automobility addon's registry of engines that take no liquid fuel (not refuelled at pumps).
package dev.rosenvik.pumpsandpistons.compat.automobility.api;

import io.github.foundationgames.automobility.automobile.AutomobileEngine;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;

public final class NonLiquidEngineRegistry {
    public static final int API_VERSION = 1;
    private static final Set<ResourceKey<AutomobileEngine>> ENGINES = Collections.synchronizedSet(new HashSet<>());

    private NonLiquidEngineRegistry() {
    }

    public static void register(ResourceKey<AutomobileEngine> engine) {
        ENGINES.add(engine);
    }

    public static boolean isRegistered(ResourceKey<AutomobileEngine> engine) {
        return ENGINES.contains(engine);
    }
}
