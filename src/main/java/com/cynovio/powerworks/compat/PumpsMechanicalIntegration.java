/*
 * Detects P&P at startup and registers two independent mechanical work providers, the
 * transfer-pump bridge and the pumpjack bridge, each with its own state string. init must run
 * before the query methods, which return false or null unless the relevant state is ACTIVE. For an
 * electric motor, prepare prefers pumpjack work and falls back to transfer work. The nested offer
 * and reservation interfaces carry the quoted amount and energy of that work.
 */
package com.cynovio.powerworks.compat;

import com.cynovio.powerworks.compat.pumps.PumpsMechanicalBridge;
import com.cynovio.powerworks.compat.pumps.PumpsTransferMechanicalBridge;
import com.cynovio.powerworks.industry.ElectricMotorBlockEntity;

import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the P&P transfer-pump and pumpjack mechanical work providers,
 * each tracked with its own state.
 */
public final class PumpsMechanicalIntegration {
    private static final Logger LOGGER =
            LoggerFactory.getLogger("powerworks/pumps-mechanical");
    private static String state = "UNINITIALIZED";
    /**
     * Tracks the transfer-pump provider separately from state, which covers the pumpjack provider;
     * the init guard reads only state.
     */
    private static String transferState = "UNINITIALIZED";

    private PumpsMechanicalIntegration() {
    }

    public static synchronized void init() {
        if (!state.equals("UNINITIALIZED")) {
            return;
        }
        final FabricLoader loader = FabricLoader.getInstance();
        final Optional<ModContainer> pumps =
                loader.getModContainer("pumps_and_pistons");
        // Both states are set here because returning skips the code that would otherwise set each
        // one.
        if (pumps.isEmpty()) {
            transferState = "MOD_ABSENT";
            state = "MOD_ABSENT";
            return;
        }
        final String minecraft = loader.getModContainer("minecraft")
                .orElseThrow().getMetadata().getVersion().getFriendlyString();
        final String version = pumps.get().getMetadata().getVersion()
                .getFriendlyString();
        // Runs before either version check, for every installed P&P version.
        PumpsUnifiedIntegration.requireCurrentPairIfCandidate(version);
        // The transfer provider is attempted first and on its own. An unsupported version or a
        // caught failure here does not stop the pumpjack check below. The exception is a qualified
        // candidate: the thrown exception then ends init with state still UNINITIALIZED.
        if (!PumpsTransferCompatibility.supports(minecraft, version)) {
            transferState = "UNSUPPORTED_VERSION";
        } else {
            try {
                PumpsTransferMechanicalBridge.register(PumpsQuotedWorkCompatibility
                        .supports(minecraft, version));
                transferState = "ACTIVE";
                LOGGER.info("P&P transfer pump mechanical integration active "
                        + "for {}", version);
            } catch (final ReflectiveOperationException |
                    LinkageError | RuntimeException failure) {
                transferState = "API_UNAVAILABLE";
                LOGGER.error("P&P transfer mechanical provider "
                                + "registration failed",
                        failure);
                if (PumpsUnifiedPairQualification
                        .candidate(version)) {
                    throw new IllegalStateException(
                            "Qualified unified transfer provider failed",
                            failure);
                }
            }
        }
        // Reached whether or not the transfer provider registered, so a pair may end with transfer
        // ACTIVE and the pumpjack state UNSUPPORTED_VERSION.
        if (!PumpsMechanicalCompatibility.supports(minecraft, version)) {
            state = "UNSUPPORTED_VERSION";
            LOGGER.warn("P&P mechanical integration unavailable for Minecraft "
                    + "{} / P&P {}", minecraft, version);
            return;
        }
        try {
            PumpsMechanicalBridge.register(PumpsQuotedWorkCompatibility
                    .supports(minecraft, version));
            state = "ACTIVE";
            LOGGER.info("P&P pumpjack mechanical integration active for {}",
                    version);
        } catch (final ReflectiveOperationException | LinkageError
                       | RuntimeException failure) {
            state = "API_UNAVAILABLE";
            LOGGER.error("P&P mechanical provider registration failed", failure);
            if (PumpsUnifiedPairQualification.candidate(version)) {
                throw new IllegalStateException(
                        "Qualified unified pumpjack provider failed", failure);
            }
        }
    }

    /**
     * True when either provider is active, whereas status reports only the pumpjack state.
     */
    public static boolean available() {
        return state.equals("ACTIVE") || transferAvailable();
    }

    public static String status() {
        return state;
    }

    public static boolean transferAvailable() {
        return transferState.equals("ACTIVE");
    }

    public static String transferStatus() {
        return transferState;
    }

    public static boolean hasConnectedMachine(
            final ElectricMotorBlockEntity motor) {
        // A motor counts as connected if either active bridge reports a machine; the pumpjack
        // bridge is asked first.
        return (state.equals("ACTIVE")
                && PumpsMechanicalBridge.hasConnectedMachine(motor)) ||
                (transferAvailable()
                        && PumpsTransferMechanicalBridge.hasConnectedMachine(motor));
    }

    public static boolean hasAdjacentTransferMachine(
            final ElectricMotorBlockEntity motor) {
        return transferAvailable()
                && PumpsTransferMechanicalBridge.hasAdjacentMachine(motor);
    }

    public static TransferAnimationTarget transferAnimationTarget(
            final ElectricMotorBlockEntity motor) {
        return transferAvailable()
                ? PumpsTransferMechanicalBridge.animationTarget(motor)
                : null;
    }

    public record TransferAnimationTarget(
            BlockEntity machine,
            BlockState state,
            long configurationRevision) {
    }

    /**
     * A pumpjack offer wins when present. Transfer is asked only when the pumpjack bridge is
     * inactive or returns null, and null results when neither gives an offer.
     */
    public static WorkOffer prepare(final ElectricMotorBlockEntity motor) {
        final WorkOffer pumpjack = state.equals("ACTIVE")
                ? PumpsMechanicalBridge.prepare(motor) : null;
        return pumpjack != null ? pumpjack : transferAvailable()
                ? PumpsTransferMechanicalBridge.prepare(motor) : null;
    }

    public enum WorkKind {
        PUMPJACK,
        TRANSFER
    }

    public enum WorkProfile {
        LEGACY,
        PUMPJACK_VOLUME
    }

    public interface WorkOffer {
        long gameTime();
        int requestedMl();

        /**
         * Defaults describe a legacy pumpjack offer needing 8 energy; implementations override
         * these to describe other kinds, profiles or costs.
         */
        default WorkKind kind() {
            return WorkKind.PUMPJACK;
        }

        default WorkProfile profile() {
            return WorkProfile.LEGACY;
        }

        default long energyRequired() {
            return 8L;
        }

        WorkReservation tryReserve();
    }

    public interface WorkReservation extends AutoCloseable {
        int amountMl();
        /**
         * The default of 8 matches WorkOffer.energyRequired unless an implementation overrides it.
         */
        default long energyRequired() {
            return 8L;
        }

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
