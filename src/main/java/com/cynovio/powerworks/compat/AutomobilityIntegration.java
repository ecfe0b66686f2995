/*
 * Reports whether the automobility mod is installed at a version this mod can drive, and starts
 * the bridge only in that case. available reads both versions from Fabric Loader and hands them to
 * one check. That is the native-port admission when Minecraft is that target, otherwise the
 * Final26_2 admission for core candidates, otherwise the compatibility table.
 */
package com.cynovio.powerworks.compat;

import com.cynovio.powerworks.compat.automobility.AutomobilityBridge;

import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/** Enables the Automobility bridge only on supported versions. */
public final class AutomobilityIntegration {
    private AutomobilityIntegration() {
    }

    public static boolean available() {
        FabricLoader loader = FabricLoader.getInstance();
        Optional<ModContainer> mod = loader.getModContainer("automobility");
        if (mod.isEmpty()) return false;
        // Throws if the loader has no minecraft container.
        String minecraft = loader.getModContainer("minecraft").orElseThrow()
                .getMetadata().getVersion().getFriendlyString();
        // The first matching branch decides even when its answer is false; the checks after it are
        // not consulted.
        if (NativePortQualification.target(minecraft)) {
            return NativePortRuntimeAdmission.core(loader,
                    mod.get().getMetadata().getVersion().getFriendlyString(), minecraft);
        }
        if (Final26_2Qualification.coreCandidate(mod.get().getMetadata().getVersion().getFriendlyString())) {
            return Final26_2RuntimeAdmission.core(loader,
                    mod.get().getMetadata().getVersion().getFriendlyString(), minecraft);
        }
        return AutomobilityCompatibility.supports(
                mod.get().getMetadata().getVersion().getFriendlyString(), minecraft);
    }

    public static String status() {
        // An absent mod is told apart from an unsupported version, so status returns one of three
        // fixed strings.
        if (!FabricLoader.getInstance().isModLoaded("automobility")) return "MOD_ABSENT";
        return available() ? "ELECTRIC_DRIVE" : "UNSUPPORTED_VERSION";
    }

    public static void init() {
        if (available()) AutomobilityBridge.init();
    }
}
