/*
 * Checks at setup that the loaded mods form an accepted Pumps pair and throws
 * IllegalStateException otherwise. Three gates are tried in order: a native port target chosen by
 * Minecraft version, a final 26.2 candidate chosen by core version, and then the unified
 * candidate. The first gate that applies decides, and the later ones are skipped. A core version
 * that none of the gates claims returns without any check.
 */
package com.cynovio.powerworks.compat;

import net.fabricmc.loader.api.FabricLoader;

/** Setup gate for the unified P&P/Core pair; unqualified combinations fail closed. */
public final class PumpsUnifiedIntegration {
    private PumpsUnifiedIntegration() {}

    public static void requireCurrentPairIfCandidate(String coreVersion) {
        final FabricLoader nativeLoader = FabricLoader.getInstance();
        if (NativePortQualification.target(version(nativeLoader, "minecraft"))) {
            NativePortRuntimeAdmission.requirePumps(nativeLoader);
            return;
        }
        if (Final26_2Qualification.pumpsCandidate(coreVersion)) {
            Final26_2RuntimeAdmission.requirePumps(FabricLoader.getInstance());
            return;
        }
        if (!PumpsUnifiedPairQualification.candidate(coreVersion)) return;
        final FabricLoader loader = FabricLoader.getInstance();
        final String minecraft = version(loader, "minecraft");
        final String addon = version(loader, "pumps_and_pistons_automobility");
        final String auto = version(loader, "automobility");
        // Core-only mode needs Automobility absent, the core qualified on its own, and either no
        // addon or exactly the unified candidate addon.
        final boolean coreOnly = auto == null
                && PumpsUnifiedPairQualification.supportsCore(minecraft, coreVersion)
                && (addon == null || "1.11.0-dev.unified.2+26.2".equals(addon));
        // Because && binds tighter than ||, a loaded momentum mod throws even when the core-only
        // or full pair check passes.
        if (!coreOnly
                && !PumpsUnifiedPairQualification.supportsLoadedPair(minecraft, addon, coreVersion, auto)
                || loader.isModLoaded("momentum")) {
            throw new IllegalStateException(
                    "Powerworks requires the exact sealed unified P&P/Core pair; no partial or second drive provider");
        }
    }

    private static String version(FabricLoader loader, String id) {
        return loader.getModContainer(id)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse(null);
    }
}
