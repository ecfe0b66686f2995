/*
 * Performs one-time detection and registration of the refinery heat work provider, recording the
 * outcome in one string state that later calls read. init inspects the loaded mods through the
 * Fabric loader, checks the version pair and registers the bridge. available, hasConnectedMachine
 * and prepare return negative results unless that state reached ACTIVE, so init must run first.
 * WorkOffer and WorkReservation describe a quoted unit of heat work and the hold taken on it until
 * it is committed or closed.
 */
package com.cynovio.powerworks.compat;

import com.cynovio.powerworks.compat.pumps.PumpsHeatBridge;
import com.cynovio.powerworks.industry.ElectricHeaterBlockEntity;

import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the refinery heat work with P&P when a supported version is
 * installed.
 */
public final class PumpsHeatIntegration {
    public static final String WORK_TYPE =
            "pumps_and_pistons:refinery_process_tick";

    private static final Logger LOGGER =
            LoggerFactory.getLogger("powerworks/pumps-heat");
    /**
     * Set only inside init, from UNINITIALIZED to MOD_ABSENT, UNSUPPORTED_VERSION, ACTIVE or
     * API_UNAVAILABLE; init returns at once when it holds any value other than UNINITIALIZED.
     */
    private static String state = "UNINITIALIZED";

    private PumpsHeatIntegration() {
    }

    public static synchronized void init() {
        if (!state.equals("UNINITIALIZED")) {
            return;
        }
        final FabricLoader loader = FabricLoader.getInstance();
        final Optional<ModContainer> pumps =
                loader.getModContainer("pumps_and_pistons");
        if (pumps.isEmpty()) {
            state = "MOD_ABSENT";
            return;
        }
        final String minecraft = loader.getModContainer("minecraft")
                .orElseThrow().getMetadata().getVersion().getFriendlyString();
        final String version = pumps.get().getMetadata().getVersion()
                .getFriendlyString();
        // Called before the support check and for every installed version, so whatever it enforces
        // applies even when this adapter ends up unsupported.
        PumpsUnifiedIntegration.requireCurrentPairIfCandidate(version);
        if (!PumpsHeatCompatibility.supports(minecraft, version)) {
            state = "UNSUPPORTED_VERSION";
            LOGGER.warn(
                    "P&P refinery heat integration unavailable for Minecraft "
                            + "{} / P&P {}",
                    minecraft,
                    version);
            return;
        }
        try {
            // The flag passed tells the bridge whether the pair also supports quoted work.
            // Registration errors of the caught kinds set API_UNAVAILABLE instead of failing
            // startup, unless the version is a qualified candidate; then an IllegalStateException
            // carrying the cause is thrown.
            PumpsHeatBridge.register(PumpsQuotedWorkCompatibility
                    .supports(minecraft, version));
            state = "ACTIVE";
            LOGGER.info("P&P refinery heat integration active for {}", version);
        } catch (final ReflectiveOperationException |
                LinkageError | RuntimeException failure) {
            state = "API_UNAVAILABLE";
            LOGGER.error("P&P refinery heat provider registration failed",
                    failure);
            if (PumpsUnifiedPairQualification
                    .candidate(version)) {
                throw new IllegalStateException(
                        "Qualified unified heat provider failed",
                        failure);
            }
        }
    }

    public static boolean available() {
        return state.equals("ACTIVE");
    }

    public static String status() {
        return state;
    }

    public static boolean hasConnectedMachine(
            final ElectricHeaterBlockEntity heater) {
        return available() && PumpsHeatBridge.hasConnectedMachine(heater);
    }

    public static WorkOffer prepare(final ElectricHeaterBlockEntity heater) {
        // Returns null rather than an empty offer when the integration is not active, so callers
        // must handle null.
        return available() ? PumpsHeatBridge.prepare(heater) : null;
    }

    public interface WorkOffer {
        long gameTime();
        String workType();
        int processSteps();
        boolean startsBatch();
        WorkReservation tryReserve();
    }

    public interface WorkReservation extends AutoCloseable {
        int processSteps();

        boolean valid();

        default boolean validPure() {
            return true;
        }

        void commit();

        @Override
        void close();

        default void publish() {
        }
    }
}
