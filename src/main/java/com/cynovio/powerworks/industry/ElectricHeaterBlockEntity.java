/*
 * A heater block entity that sells one Pumps and Pistons refinery process step per game tick for
 * DEMAND energy from the power network. Within a tick, calls must come in this order:
 * prepareDemand, tryReserveWork, validateEnergyReceived, validatePaidWorkPure, commitPaidWork,
 * onEnergyReceived, then publishPaidWork. The methods compare the game-time, revision and
 * reservation fields left by earlier calls and throw on a mismatch or a repeat. workRevision rises
 * on a block-state change, on load and on removal, so work prepared before any of these fails
 * validation. The status key and the RUNNING block property change only when a committed result is
 * published.
 */
package com.cynovio.powerworks.industry;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.compat.PumpsHeatIntegration;
import com.cynovio.powerworks.network.PowerNetworkController;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;

public final class ElectricHeaterBlockEntity
        extends PowerNodeBlockEntity
        implements PaidWorkConsumer {

    /**
     * Energy charged for one refinery process step, so a tick pays either 0 or 16.
     */
    public static final long DEMAND = 16L;

    private PumpsHeatIntegration.WorkOffer preparedWork;
    private boolean preparedStartsBatch;
    private PumpsHeatIntegration.WorkReservation workReservation;
    private PumpsHeatIntegration.WorkReservation validatedReservation;
    private PumpsHeatIntegration.WorkReservation pendingWorkPublication;
    private long workRevision;
    private long preparedRevision;
    /**
     * A value of -1 in these game-time and amount fields means not set for the current tick.
     */
    private long preparedGameTime = -1L;
    private long validatedGameTime = -1L;
    private long validatedConsumed = -1L;
    private long validatedRevision = -1L;
    private long committedGameTime = -1L;
    private long committedConsumed = -1L;
    private long receivedGameTime = -1L;
    private long lastDemand;
    private long lastConsumed;
    private int lastProcessSteps;
    private boolean lastStartedBatch;
    private String status = "idle";
    private String pendingStatus = "idle";
    private boolean pendingPublication;
    private boolean pendingRunning;

    public ElectricHeaterBlockEntity(BlockPos position, BlockState state) {
        super(Powerworks.HEATER_ENTITY, position, state);
    }

    public Direction facing() {
        return getBlockState().getValue(ElectricHeaterBlock.FACING);
    }

    public boolean enabled() {
        return getBlockState().getValue(ElectricHeaterBlock.ENABLED);
    }

    public boolean isRunning() {
        return getBlockState().getValue(ElectricHeaterBlock.RUNNING);
    }

    public int lastProcessSteps() {
        return lastProcessSteps;
    }

    public boolean lastStartedBatch() {
        return lastStartedBatch;
    }

    public String statusKey() {
        return status;
    }

    /**
     * Confirms that this instance is the one the loaded chunk holds at this position with the same
     * block state; position >> 4 gives the chunk coordinate, so x = −17 gives chunk −2.
     */
    private boolean isCurrentEntity() {
        if (!(level instanceof ServerLevel server)
                || isRemoved()
                || !(getBlockState().getBlock() instanceof ElectricHeaterBlock)) {
            return false;
        }
        BlockPos position = getBlockPos();
        LevelChunk chunk = server.getChunkSource().getChunkNow(
                position.getX() >> 4,
                position.getZ() >> 4
        );
        return chunk != null
                && chunk.getBlockEntity(position, LevelChunk.EntityCreationType.CHECK) == this
                && chunk.getBlockState(position) == getBlockState();
    }

    @Override
    public long prepareDemand() {
        // Preparing is allowed only on the server thread, for the live heater entity.
        if (!(level instanceof ServerLevel server)
                || !server.getServer().isSameThread()
                || !isCurrentEntity()) {
            throw new IllegalStateException("Heater preview requires its current server block entity");
        }
        // The previous tick's result must be published before a new tick is prepared.
        if (pendingPublication || pendingWorkPublication != null) {
            throw new IllegalStateException("Previous heater work has not been published");
        }

        // Clearing the per-tick figures first means a tick without an offer reports zero demand
        // and zero steps.
        closeWorkReservation();
        preparedWork = null;
        preparedStartsBatch = false;
        preparedGameTime = server.getGameTime();
        preparedRevision = workRevision;
        lastConsumed = 0L;
        lastDemand = 0L;
        lastProcessSteps = 0;
        lastStartedBatch = false;
        if (!enabled()) {
            status = "disabled";
        } else if (!PumpsHeatIntegration.available()) {
            status = PumpsHeatIntegration.status().equals("MOD_ABSENT")
                    ? "pumps_absent"
                    : "unqualified_candidate";
        } else {
            preparedWork = PumpsHeatIntegration.prepare(this);
            if (preparedWork == null) {
                status = PumpsHeatIntegration.hasConnectedMachine(this)
                        ? "refinery_idle"
                        : "no_refinery";
            } else {
                // An accepted offer must be for this same tick, cover exactly one process step and
                // be of the refinery tick type; anything else throws.
                if (preparedWork.gameTime() != preparedGameTime
                        || preparedWork.processSteps() != 1
                        || !"pumps_and_pistons:refinery_process_tick".equals(preparedWork.workType())) {
                    throw new IllegalStateException("Unsupported or stale refinery work offer");
                }
                preparedStartsBatch = preparedWork.startsBatch();
                // Demand is raised only when there is an offer, and status stays no_power unless a
                // paid commit replaces it.
                lastDemand = DEMAND;
                status = "no_power";
            }
        }
        return lastDemand;
    }

    @Override
    public boolean hasPreparedExternalWork() {
        return preparedWork != null;
    }

    private void validateDispatch(long consumed) {
        // Payment must come in the same tick as preparation, before any commit in that tick, and
        // be 0 or DEMAND within lastDemand; with no offer, lastDemand is 0, so only 0 passes.
        if (!(level instanceof ServerLevel server)
                || !server.getServer().isSameThread()
                || preparedGameTime != server.getGameTime()
                || committedGameTime == preparedGameTime
                || consumed < 0L
                || consumed > lastDemand
                || consumed != 0L && consumed != DEMAND) {
            throw new IllegalStateException("Heater received an invalid or repeated powered tick");
        }
    }

    private void validatePreparedSource() {
        // An unchanged workRevision shows there was no state change, load or removal since
        // prepareDemand.
        if (!isCurrentEntity()
                || !enabled()
                || workRevision != preparedRevision
                || preparedWork == null) {
            throw new IllegalStateException("Prepared heater changed before dispatch");
        }
    }

    @Override
    public boolean tryReserveWork(long consumed) {
        validateDispatch(consumed);
        if (workReservation != null) {
            throw new IllegalStateException("Heater already holds a process reservation");
        }
        // A zero payment needs no reservation and always succeeds.
        if (consumed == 0L) {
            return true;
        }
        validatePreparedSource();
        workReservation = preparedWork.tryReserve();
        // A failed reservation returns false and leaves status work_unavailable for the meter.
        if (workReservation == null) {
            status = "work_unavailable";
            return false;
        }
        return true;
    }

    @Override
    public void validateEnergyReceived(long consumed) {
        // Old validation is cleared first, so a throw below leaves nothing validated.
        validatedGameTime = -1L;
        validatedReservation = null;
        validateDispatch(consumed);
        if (consumed != 0L) {
            validatePreparedSource();
            if (workReservation == null
                    || workReservation.processSteps() != 1
                    || !workReservation.valid()) {
                throw new IllegalStateException("Prepared refinery process step is no longer reserved");
            }
        }
        validatedGameTime = preparedGameTime;
        validatedConsumed = consumed;
        validatedRevision = workRevision;
        validatedReservation = workReservation;
    }

    @Override
    public boolean validatePaidWorkPure(long consumed) {
        // Re-checks the recorded validation without side effects; a zero payment needs neither
        // enabled nor a reservation.
        return validatedGameTime == preparedGameTime
                && validatedConsumed == consumed
                && validatedRevision == workRevision
                && validatedReservation == workReservation
                && preparedGameTime == level.getGameTime()
                && !isRemoved()
                && (
                        consumed == 0L
                                || enabled()
                                && workReservation != null
                                && workReservation.validPure()
                );
    }

    @Override
    public void commitPaidWork(long consumed) {
        // Commit is accepted only while PowerNetworkController reports that it is committing this
        // heater with this amount, and only against the validation recorded for this tick.
        if (!PowerNetworkController.isCommittingPaidWork(this, consumed)
                || validatedGameTime != preparedGameTime
                || validatedGameTime < 0L
                || validatedConsumed != consumed
                || committedGameTime == preparedGameTime
                || workRevision != validatedRevision
                || workReservation != validatedReservation
                || consumed != 0L && consumed != DEMAND
                || consumed == DEMAND && workReservation == null) {
            throw new IllegalStateException("Heater work has no matching validated payment selection");
        }

        // Recording the commit and clearing validatedGameTime blocks a second commit in the same
        // tick.
        committedGameTime = preparedGameTime;
        committedConsumed = consumed;
        validatedGameTime = -1L;

        if (consumed != 0L) {
            // The reservation is kept for publishPaidWork, which runs after the commit.
            pendingWorkPublication = workReservation;
            workReservation.commit();
        }
        lastConsumed = consumed;
        // A payment of 16 gives 1 step, running and status running; a payment of 0 gives 0 steps
        // and keeps the status set during prepare or reserve, such as no_power.
        lastProcessSteps = consumed == DEMAND ? 1 : 0;
        lastStartedBatch = consumed == DEMAND && preparedStartsBatch;
        pendingRunning = consumed == DEMAND;
        pendingStatus = pendingRunning ? "running" : status;
        pendingPublication = true;
    }

    @Override
    public void onEnergyReceived(long consumed) {
        // Accepted once per commit, with the same amount and while publication is still pending.
        if (committedGameTime < 0L
                || committedGameTime != preparedGameTime
                || committedConsumed != consumed
                || receivedGameTime == committedGameTime
                || !pendingPublication) {
            throw new IllegalStateException("Heater status has no matching committed process tick");
        }
        receivedGameTime = committedGameTime;
        status = pendingStatus;
    }

    @Override
    public void publishPaidWork() {
        // The pending reservation is cleared before publish, so a publish that throws is not
        // repeated, and finally still publishes the local status.
        PumpsHeatIntegration.WorkReservation publication = pendingWorkPublication;
        pendingWorkPublication = null;
        try {
            if (publication != null) {
                publication.publish();
            }
        } finally {
            publishLocalStatus();
        }
    }

    private void publishLocalStatus() {
        // With nothing pending this does nothing, so repeated publishes do not reapply old
        // results.
        if (!pendingPublication) {
            return;
        }
        pendingPublication = false;
        status = pendingStatus;
        updateRunning(pendingRunning);
    }

    @Override
    public void closeWorkReservation() {
        // Fields are cleared before close, so a close that throws still leaves no reservation held
        // here.
        PumpsHeatIntegration.WorkReservation reservation = workReservation;
        workReservation = null;
        validatedReservation = null;
        validatedRevision = -1L;
        validatedConsumed = -1L;
        validatedGameTime = -1L;
        if (reservation != null) {
            reservation.close();
        }
    }

    @Override
    public void networkStopped() {
        // A stopped network drops prepared work, shows network_limit, turns RUNNING off and
        // immediately publishes any work already committed.
        closeWorkReservation();
        preparedWork = null;
        preparedGameTime = -1L;
        lastConsumed = 0L;
        lastDemand = 0L;
        lastProcessSteps = 0;
        lastStartedBatch = false;
        pendingStatus = "network_limit";
        status = pendingStatus;
        pendingRunning = false;
        pendingPublication = true;
        publishPaidWork();
    }

    private void updateRunning(boolean running) {
        if (!isCurrentEntity()) {
            return;
        }
        // RUNNING can be set only while the heater is enabled, and the block is rewritten only
        // when the value actually differs.
        boolean powered = running && enabled();
        if (isRunning() != powered) {
            level.setBlock(
                    getBlockPos(),
                    getBlockState().setValue(ElectricHeaterBlock.RUNNING, powered),
                    Block.UPDATE_CLIENTS
            );
        }
    }

    @Override
    public void showMeter(Player player) {
        super.showMeter(player);
        // The meter shows the status key, then the steps, demand and consumption of the last tick.
        player.sendSystemMessage(Component.translatable(
                "message.powerworks.heater_status",
                Component.translatable("status.powerworks.heater." + status),
                lastProcessSteps,
                lastDemand,
                lastConsumed
        ));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        // The reservation is released before loading, and the revision bump makes any earlier
        // preparation fail validation.
        closeWorkReservation();
        super.loadAdditional(input);
        preparedWork = null;
        preparedGameTime = -1L;
        workRevision++;
        lastConsumed = 0L;
        lastDemand = 0L;
        lastProcessSteps = 0;
        lastStartedBatch = false;
        pendingRunning = false;
        pendingPublication = false;
        pendingStatus = "idle";
        status = "idle";
    }

    @Override
    public void setBlockState(BlockState state) {
        // Only a different state object bumps the revision, so setting the same state keeps the
        // current preparation valid.
        if (state != getBlockState()) {
            workRevision++;
        }
        super.setBlockState(state);
    }

    @Override
    public void setRemoved() {
        // On removal the reservation is released and the revision bumped, so any later dispatch
        // fails validatePreparedSource.
        closeWorkReservation();
        preparedWork = null;
        preparedGameTime = -1L;
        workRevision++;
        super.setRemoved();
    }
}
