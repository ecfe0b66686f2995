/*
 * Holds one turbine's latest wind sample, its output accounting and its rotor motion.
 * WindTurbineService calls sampleValid or sampleInvalid each tick it finds the tower. Energy
 * consumers read outputPerTick and report back through onEnergyUsed, which re-targets the rotor
 * from how much was taken. tickRotor runs on both sides: on the server it first expires stale
 * samples and enforces the brake, then both sides step speed and angle, and the client also eases
 * off phase error. State reaches clients as block update packets throttled by syncIfNeeded, and
 * loaded rotor data is applied as a client snapshot, deferred to setLevel while the level is
 * unknown.
 */
package com.cynovio.powerworks.wind;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.generation.WindField;
import com.cynovio.powerworks.generation.WindGeneration;
import com.cynovio.powerworks.generation.WindRotorDynamics;
import com.cynovio.powerworks.generation.WindTurbineSize;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Server-sampled wind state and rotor animation for a turbine.
 * <p>
 * A sample is only valid during the game tick in which it was taken; a turbine
 * that is not resampled falls silent.
 */
public final class WindTurbineBlockEntity extends BlockEntity {
    /**
     * Long.MIN_VALUE means never sampled. Output and energy accounting compare this to the current
     * game time, so only a sample from the exact current tick counts.
     */
    private long sampleTick = Long.MIN_VALUE;
    private WindValidation.Status status = WindValidation.Status.NOT_SAMPLED;
    private int towerHeight;
    private double windStrength;
    private double exposure;
    private double availableSpeed;
    /**
     * potential is what the wind allows, generation is what the current rotor speed yields, and
     * used is what the network accepted, clamped to 0..generation.
     */
    private long potential;
    private long generation;
    private long used;
    private boolean overloaded;
    private double rotorSpeed;
    private double rotorTarget;
    private double rotorAngle;
    private double previousRotorAngle;
    /**
     * The pending fields hold rotor state read from saved or received data until it can be applied
     * on a client level.
     */
    private double pendingClientAngle;
    private double pendingClientSpeed;
    private double pendingClientTarget;
    private boolean pendingClientSnapshot;
    /**
     * False until the first snapshot is applied. After that, snapshots become gradual phase
     * corrections instead of jumps.
     */
    private boolean clientSnapshotInitialized;
    /**
     * Client-only angle offset still to be applied toward the server phase; tickRotor consumes it
     * a piece at a time.
     */
    private double clientPhaseError;
    /**
     * A null status or a MIN_VALUE tick forces the next syncIfNeeded call to send an update.
     */
    private WindValidation.Status lastSyncedStatus;
    private long lastSyncTick = Long.MIN_VALUE;

    public WindTurbineBlockEntity(BlockPos pos, BlockState state) {
        super(Powerworks.WIND_TURBINE_ENTITY, pos, state);
    }

    /**
     * Looks up the turbine above a wind base, sampling it at most once per
     * level tick within the service's lookup budget.
     */
    public static WindTurbineBlockEntity findAtBase(ServerLevel level, BlockPos basePos) {
        return WindTurbineService.findAtBase(level, basePos);
    }

    public WindTurbineSize size() {
        // Requires the block at this position to be a WindTurbineBlock; the cast fails otherwise.
        return ((WindTurbineBlock) getBlockState().getBlock()).size();
    }

    public Direction facing() {
        return getBlockState().getValue(WindTurbineBlock.FACING);
    }

    public WindValidation.Status lastStatus() {
        return status;
    }

    public double lastWindStrength() {
        return windStrength;
    }

    public double lastExposure() {
        return exposure;
    }

    public int lastTowerHeight() {
        return towerHeight;
    }

    public long lastSampleGameTime() {
        return sampleTick;
    }

    public double rotorSpeedFactor() {
        return rotorSpeed;
    }

    public float rotorAngleDegrees(float partialTick) {
        // A non-finite partial tick is treated as 0, and anything else is clamped to 0..1.
        double alpha = Float.isFinite(partialTick) ? Math.clamp(partialTick, 0.0F, 1.0F) : 0.0;
        // Interpolates along the delta from shortestPhaseDelta rather than the raw difference. At
        // alpha 0.5 the result is the previous angle plus half that delta, normalized.
        double travel = WindRotorDynamics.shortestPhaseDelta(previousRotorAngle, rotorAngle);
        return (float) WindRotorDynamics.normalizeAngle(previousRotorAngle + travel * alpha);
    }

    /**
     * Production available to the network during this tick, or zero if the
     * turbine was not sampled this tick, is removed or is braked.
     */
    public long outputPerTick() {
        // Requires a sample from this exact tick. A turbine last sampled one tick ago outputs
        // nothing even though tickRotor still tolerates that sample.
        return !(level instanceof ServerLevel serverLevel)
            || isRemoved()
            || sampleTick != serverLevel.getGameTime()
            || getBlockState().getValue(WindTurbineBlock.BRAKED)
            ? 0L
            : generation;
    }

    public void onEnergyUsed(long accepted) {
        if (!(level instanceof ServerLevel serverLevel) || sampleTick != serverLevel.getGameTime()) {
            return;
        }
        // For example, generation 40 with 55 accepted records 40, and a negative amount records 0.
        used = Math.clamp(accepted, 0L, generation);
        // The rotor is only re-targeted while wind is available and the brake is off, so a stopped
        // turbine keeps its stop status.
        if (availableSpeed > 0.0 && !getBlockState().getValue(WindTurbineBlock.BRAKED)) {
            rotorTarget = WindRotorDynamics.regulatedTarget(availableSpeed, generation, used);
            status = operatingStatus();
        }
        syncIfNeeded();
    }

    // Samplers called by WindTurbineService.
    void sampleValid(int height, double measuredExposure) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        sampleTick = serverLevel.getGameTime();
        towerHeight = height;
        exposure = Math.clamp(measuredExposure, 0.0, 1.0);
        // Storm intensity feeds both the wind strength and the generation evaluation, and decides
        // which cut-out status applies.
        double storm = serverLevel.getThunderLevel(1.0F);
        windStrength = WindField.strength(serverLevel.getSeed(), worldPosition.getX(), worldPosition.getZ(),
            height, sampleTick, storm);
        WindGeneration.Result result = WindGeneration.evaluate(size(), windStrength, exposure, storm);
        overloaded = result.overloaded();
        if (getBlockState().getValue(WindTurbineBlock.BRAKED)) {
            stop(WindValidation.Status.BRAKED);
        } else if (result.cutOut()) {
            stop(storm >= WindGeneration.STORM_CUT_OUT ? WindValidation.Status.STORM_CUT_OUT : WindValidation.Status.WIND_CUT_OUT);
        } else {
            potential = result.outputPerTick();
            availableSpeed = result.speedFactor();
            // Uses the current rotor speed rather than the target, so output builds up as the
            // rotor spins up.
            generation = WindRotorDynamics.outputAtSpeed(potential, rotorSpeed, availableSpeed, true);
            rotorTarget = WindRotorDynamics.regulatedTarget(availableSpeed, generation, used);
            status = operatingStatus();
        }
    }

    /**
     * Zeroes the wind readings as well as generation, and syncs at once so clients see the failure
     * status.
     */
    void sampleInvalid(int height, WindValidation.Status invalidStatus) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        sampleTick = serverLevel.getGameTime();
        towerHeight = height;
        windStrength = 0.0;
        exposure = 0.0;
        overloaded = false;
        stop(invalidStatus);
        syncIfNeeded();
    }

    /**
     * rotorSpeed is left untouched; tickRotor brings it toward the zero target over later ticks.
     */
    private void stop(WindValidation.Status invalidStatus) {
        used = 0L;
        generation = 0L;
        potential = 0L;
        rotorTarget = 0.0;
        availableSpeed = 0.0;
        status = invalidStatus;
    }

    /**
     * Priority runs overload, calm, starting, then curtailed or generating. For example,
     * generation 30 with used 30 is GENERATING, and with used 10 it is CURTAILED.
     */
    private WindValidation.Status operatingStatus() {
        if (overloaded) {
            return WindValidation.Status.OVERLOAD;
        }
        if (potential == 0L) {
            return WindValidation.Status.CALM;
        }
        if (generation == 0L) {
            return WindValidation.Status.STARTING;
        }
        return used < generation ? WindValidation.Status.CURTAILED : WindValidation.Status.GENERATING;
    }

    /**
     * Server-side callback for a brake change: clears all generation state and
     * forces a fresh sample.
     */
    public void brakeChanged(boolean braked) {
        if (level == null || level.isClientSide()) {
            return;
        }
        stop(braked ? WindValidation.Status.BRAKED : WindValidation.Status.NOT_SAMPLED);
        // Clearing the sample tick stops output at once. Unless the service resamples first, the
        // next server tickRotor reports BRAKED, or NO_BASE when released.
        sampleTick = Long.MIN_VALUE;
        setChanged();
        syncIfNeeded();
    }

    /** Advances the rotor animation; on the server it also invalidates stale samples. */
    public void tickRotor() {
        if (level == null || isRemoved()) {
            return;
        }
        if (level instanceof ServerLevel serverLevel) {
            long now = serverLevel.getGameTime();
            // One tick of tolerance absorbs tick-order jitter while still
            // invalidating a turbine that is no longer being sampled.
            if (sampleTick == Long.MIN_VALUE || sampleTick < now - 1) {
                // For example, at game time 100 a sample from tick 99 is kept and one from tick 98
                // is replaced. The brake flag picks the replacement status.
                sampleInvalid(towerHeight, getBlockState().getValue(WindTurbineBlock.BRAKED)
                    ? WindValidation.Status.BRAKED : WindValidation.Status.NO_BASE);
            }
            // Re-applied every server tick, so a braked turbine ends its tick with zero target and
            // generation.
            if (getBlockState().getValue(WindTurbineBlock.BRAKED)) {
                stop(WindValidation.Status.BRAKED);
            }
        }
        // The previous angle is kept so rotorAngleDegrees can interpolate between the last two
        // ticks.
        previousRotorAngle = rotorAngle;
        rotorSpeed = WindRotorDynamics.advanceSpeed(rotorSpeed, rotorTarget);
        rotorAngle = WindRotorDynamics.advanceAngle(rotorAngle, size(), rotorSpeed);
        if (level.isClientSide()) {
            double correction = WindRotorDynamics.phaseCorrection(clientPhaseError);
            // Subtracting each applied correction means the corrections together add up to the
            // original error and then stop.
            clientPhaseError -= correction;
            rotorAngle = WindRotorDynamics.normalizeAngle(rotorAngle + correction);
        }
        if (!level.isClientSide()) {
            syncIfNeeded();
        }
    }

    private void syncIfNeeded() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        long now = serverLevel.getGameTime();
        // Sends when the status changes, on the first sync, or every 10 ticks. For example, after
        // a sync at tick 200 with no status change, tick 209 is skipped and tick 210 sends.
        if (lastSyncedStatus != status || lastSyncTick == Long.MIN_VALUE
            || now - lastSyncTick >= 10L) {
            lastSyncedStatus = status;
            lastSyncTick = now;
            setChanged();
            serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public void showMeter(Player player) {
        // The status key is the lowercased enum name; for example, CURTAILED becomes
        // status.powerworks.wind.curtailed. Wind and exposure are shown as percentages, rpm as
        // speed times rated rpm, and the sample tick as -1 when never sampled.
        player.sendSystemMessage(Component.translatable(
            "message.powerworks.wind_meter",
            Component.translatable("status.powerworks.wind." + status.name().toLowerCase(Locale.ROOT)),
            size().name(),
            towerHeight,
            Math.round(windStrength * 100.0),
            Math.round(exposure * 100.0),
            generation,
            used,
            String.format(Locale.ROOT, "%.1f", rotorSpeed * WindRotorDynamics.ratedRpm(size())),
            sampleTick == Long.MIN_VALUE ? -1L : sampleTick
        ));
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The update packet carries the full saved data, which is how clients receive the rotor
        // keys that loadAdditional reads.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public void setLevel(Level loadedLevel) {
        super.setLevel(loadedLevel);
        // A snapshot loaded before the level was known is applied once the
        // level turns out to be a client level.
        if (loadedLevel.isClientSide() && pendingClientSnapshot) {
            applyClientSnapshot();
        }
        // Server levels never use the snapshot; their rotor was already reset in loadAdditional.
        if (!loadedLevel.isClientSide()) {
            pendingClientSnapshot = false;
        }
    }

    private void applyClientSnapshot() {
        // The first snapshot jumps straight to the server angle and speed. Later ones only set a
        // phase error.
        if (!clientSnapshotInitialized) {
            previousRotorAngle = pendingClientAngle;
            rotorAngle = pendingClientAngle;
            rotorSpeed = pendingClientSpeed;
            clientPhaseError = 0.0;
            clientSnapshotInitialized = true;
        } else {
            // Ease toward the server phase over the following ticks instead
            // of snapping the blades.
            clientPhaseError = WindRotorDynamics.shortestPhaseDelta(rotorAngle, pendingClientAngle);
        }
        // The target is adopted directly, while speed is only copied on the first snapshot;
        // afterwards speed follows the target through advanceSpeed.
        rotorTarget = pendingClientTarget;
        pendingClientSnapshot = false;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Sample state is reset on every load, so a reloaded turbine produces nothing until
        // resampled. The sample keys written by saveAdditional are not read back.
        sampleTick = Long.MIN_VALUE;
        towerHeight = 0;
        availableSpeed = 0.0;
        exposure = 0.0;
        windStrength = 0.0;
        used = 0L;
        generation = 0L;
        potential = 0L;
        overloaded = false;
        status = WindValidation.Status.NOT_SAMPLED;
        // Only the three rotor keys are read, each defaulting to 0 when missing; the speeds pass
        // through safeSpeed.
        pendingClientAngle = WindRotorDynamics.normalizeAngle(input.getDoubleOr("LastRotorAngle", 0.0));
        pendingClientSpeed = WindRotorDynamics.safeSpeed(input.getDoubleOr("LastRotorSpeed", 0.0));
        pendingClientTarget = WindRotorDynamics.safeSpeed(input.getDoubleOr("LastRotorTargetSpeed", 0.0));
        pendingClientSnapshot = true;
        if (level != null && level.isClientSide()) {
            applyClientSnapshot();
        } else {
            // On a server or a not-yet-known level, the rotor resumes at the saved angle but
            // starts stopped.
            previousRotorAngle = pendingClientAngle;
            rotorAngle = pendingClientAngle;
            clientPhaseError = 0.0;
            rotorTarget = 0.0;
            rotorSpeed = 0.0;
            clientSnapshotInitialized = false;
            // Deserialization may run before the level is set. Keep the
            // pending snapshot so the level assignment can apply it.
            if (level != null) {
                // A known level that is not a client level is a server, so the snapshot is
                // discarded.
                pendingClientSnapshot = false;
            }
        }
        // Forces the next syncIfNeeded call to send.
        lastSyncedStatus = null;
        lastSyncTick = Long.MIN_VALUE;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("LastWindStatus", status.name());
        // A missing sample is stored as -1, and fractions as rounded permille; for example, wind
        // strength 0.4567 becomes 457.
        output.putLong("LastWindSampleGameTime", sampleTick == Long.MIN_VALUE ? -1L : sampleTick);
        output.putInt("LastWindTowerHeight", towerHeight);
        output.putLong("LastWindPermille", Math.round(windStrength * 1_000.0));
        output.putLong("LastWindExposurePermille", Math.round(exposure * 1_000.0));
        output.putLong("LastWindPotential", potential);
        output.putLong("LastWindGeneration", generation);
        output.putLong("LastWindUsed", used);
        output.putDouble("LastRotorSpeed", rotorSpeed);
        // Rotor speed is written raw, as permille and as rpm. Only the raw value and the target
        // are read back on load.
        output.putLong("LastRotorSpeedPermille", Math.round(rotorSpeed * 1_000.0));
        output.putDouble("LastRotorTargetSpeed", rotorTarget);
        output.putDouble("LastRotorRpm", rotorSpeed * WindRotorDynamics.ratedRpm(size()));
        output.putDouble("LastRotorAngle", rotorAngle);
    }
}
