// Stand-in for the Pumps and Pistons Automobility addon's capability probe: is its Automobility integration running.
package dev.rosenvik.pumpsandpistons.compat.automobility.api;

import net.fabricmc.loader.api.FabricLoader;

public final class AutomobilityIntegrationAccess {
    public static final int API_VERSION = 1;

    private AutomobilityIntegrationAccess() {
    }

    public static boolean active() {
        return FabricLoader.getInstance().isModLoaded("pumps_and_pistons_automobility")
                && FabricLoader.getInstance().isModLoaded("automobility");
    }
}
