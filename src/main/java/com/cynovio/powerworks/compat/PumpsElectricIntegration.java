/*
 * Registers the electric fuel policy with the Pumps & Pistons addon once, recording the outcome in
 * a status string. init() proceeds only while the state is UNINITIALIZED. Each early exit and the
 * registration attempt set a final state. Exceptions thrown before a state is set leave it
 * UNINITIALIZED, so a later init() runs again.
 */
package com.cynovio.powerworks.compat;

import com.cynovio.powerworks.compat.automobility.PumpsElectricBridge;

import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PumpsElectricIntegration {
    private static final Logger LOGGER = LoggerFactory.getLogger("powerworks/pumps-electric");
    /**
     * Holds one of UNINITIALIZED, ADDON_ABSENT, AUTOMOBILITY_UNAVAILABLE, UNSUPPORTED_VERSION,
     * ACTIVE_NON_LIQUID_ENGINE or API_UNAVAILABLE.
     */
    private static String state = "UNINITIALIZED";

    private PumpsElectricIntegration() {
    }

    public static synchronized void init() {
        if (!state.equals("UNINITIALIZED")) return;

        FabricLoader loader = FabricLoader.getInstance();
        Optional<ModContainer> addon = loader.getModContainer("pumps_and_pistons_automobility");
        if (addon.isEmpty()) {
            state = "ADDON_ABSENT";
            return;
        }
        if (!AutomobilityIntegration.available()) {
            state = "AUTOMOBILITY_UNAVAILABLE";
            return;
        }

        // orElseThrow throws NoSuchElementException if the Minecraft container is missing, leaving
        // the state UNINITIALIZED.
        String minecraft = loader.getModContainer("minecraft").orElseThrow()
                .getMetadata().getVersion().getFriendlyString();
        String addonVersion = addon.get().getMetadata().getVersion().getFriendlyString();
        // An absent core becomes the empty string, which matches no listed pair because the addon
        // version must equal it.
        String core = loader.getModContainer("pumps_and_pistons")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("");
        // Runs before the support check and can throw, which also leaves the state UNINITIALIZED.
        PumpsUnifiedIntegration.requireCurrentPairIfCandidate(core);
        if (!PumpsElectricCompatibility.supports(minecraft, addonVersion, core)) {
            state = "UNSUPPORTED_VERSION";
            LOGGER.warn("P&P electric fuel policy unavailable for addon {} / core {} / Minecraft {}",
                    addonVersion, core, minecraft);
            return;
        }

        try {
            PumpsElectricBridge.register(minecraft, addonVersion, core);
            state = "ACTIVE_NON_LIQUID_ENGINE";
            LOGGER.info("Registered powerworks:electric with the P&P non-liquid engine API ({})",
                    addonVersion);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            // The state is set before any rethrow, so a rejected unified pair does not cause a
            // retry on the next init().
            state = "API_UNAVAILABLE";
            // A failed registration is only logged, unless the core is a qualified unified pair.
            LOGGER.error("P&P electric fuel policy registration failed", error);
            if (PumpsUnifiedPairQualification.candidate(core)) {
                throw new IllegalStateException("Qualified unified pair did not register the real "
                    + "non-liquid EV policy", error);
            }
        }
    }

    /**
     * Reads the field without synchronization, so a caller on another thread may not see the
     * latest value.
     */
    public static String status() {
        return state;
    }
}
