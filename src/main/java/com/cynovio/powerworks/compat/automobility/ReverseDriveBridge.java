/*
 * Looks up the optional reverse/brake guard binding for automobile entities and exposes it through
 * a static availability check and a sampling call. init must run before sample, and because sample
 * dereferences the binding directly, callers gate it on available. A missing binding is tolerated
 * unless the installed Automobility and Minecraft versions require the shared reverse guard, in
 * which case init throws.
 */
package com.cynovio.powerworks.compat.automobility;

import com.cynovio.powerworks.compat.AutomobilityCompatibility;
import com.cynovio.powerworks.vehicle.ReverseBrakeGuardBinding;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import net.fabricmc.loader.api.FabricLoader;

public final class ReverseDriveBridge {
    /** Null when the reverse/brake guard API was not found. */
    private static ReverseBrakeGuardBinding binding;

    private ReverseDriveBridge() {
    }

    public static void init() {
        // The binding is stored before the version lookups, so available reflects this lookup even
        // if init then throws.
        binding = ReverseBrakeGuardBinding.find(AutomobileEntity.class);
        FabricLoader loader = FabricLoader.getInstance();
        // orElseThrow makes init fail with NoSuchElementException when either the automobility or
        // the minecraft mod container is absent.
        String automobilityVersion = loader.getModContainer("automobility")
                .orElseThrow()
                .getMetadata()
                .getVersion()
                .getFriendlyString();
        String minecraftVersion = loader.getModContainer("minecraft")
                .orElseThrow()
                .getMetadata()
                .getVersion()
                .getFriendlyString();
        if (binding == null && AutomobilityCompatibility.requiresSharedReverseGuard(automobilityVersion, minecraftVersion)) {
            throw new IllegalStateException(
                    "The shared-reverse Automobility joint build is missing its guard API");
        }
    }

    /** True when the reverse/brake guard binding is available. */
    public static boolean available() {
        return binding != null;
    }

    /** Callers must check {@link #available()} first. */
    public static int sample(AutomobileEntity automobile, boolean additionalBrakeHeld) {
        return binding.sample(automobile, additionalBrakeHeld);
    }
}
