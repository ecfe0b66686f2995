/*
 * Drives one electric motor that, each network tick, picks work in front of it or through the
 * pumps integration, prices it, and performs it only after the power network pays. A crusher in
 * the facing block wins over an adjacent transfer machine, which wins over a connected pumpjack.
 * The network must call prepareDemand, tryReserveWork, reservedWorkDemand, validateEnergyReceived,
 * commitPaidWork, onEnergyReceived and publishPaidWork in that order within one game tick.
 * Game-time stamps, the validated snapshot and workRevision catch a repeated, skipped or stale
 * step, mostly by throwing IllegalStateException. On the client, tickClientRotor and getShaftAngle
 * spin a shaft while the RUNNING block property is set.
 */
package com.cynovio.powerworks.industry;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.compat.PumpsMechanicalIntegration;
import com.cynovio.powerworks.network.PowerNetworkController;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ElectricMotorBlockEntity extends PowerNodeBlockEntity implements PaidWorkConsumer {
    /**
     * Fixed price for crusher work and for pumpjack offers outside the volume profile;
     * prepareDemand asks for it when the crusher reports NO_POWER.
     */
    public static final long DEMAND = 8;
    /**
     * At 12 degrees per client tick the shaft turns once every 30 ticks.
     */
    private static final float DEGREES_PER_CLIENT_TICK = 12F;
    private CrusherBlockEntity preparedCrusher;
    private PumpsMechanicalIntegration.WorkOffer preparedMechanical;
    private PumpsMechanicalIntegration.WorkReservation workReservation;
    private boolean preparedPumpjack, preparedTransfer, preparedTransferConnected;
    private PumpsMechanicalIntegration.WorkKind preparedMechanicalKind;
    private PumpsMechanicalIntegration.WorkProfile preparedMechanicalProfile;
    private PumpjackWorkContract.Selection selectedPumpjackWork;
    private int preparedMechanicalRequestedMl;
    private long preparedMechanicalEnergy;
    private PumpsMechanicalIntegration.TransferAnimationTarget preparedTransferAnimation,
            lastPaidTransferAnimation;
    /**
     * lastPaidTransferTick is -1 when no paid transfer stroke is active. workRevision rises on a
     * block state change, a load or removal, and preparedRevision snapshots it so later steps can
     * tell that the source changed.
     */
    private long lastPaidTransferTick = -1L, workRevision, preparedRevision;
    private boolean preparedTransferCoasting;
    /**
     * Each -1 marks a stamp as unset; comparing these against preparedGameTime lets each payment
     * step run at most once per tick and only after the step before it.
     */
    private long preparedGameTime = -1L, committedGameTime = -1L,
            paidCommittedGameTime = -1L, paidCommittedAmount = -1L,
            validatedGameTime = -1L, validatedAmount = -1L, validatedRevision = -1L;
    /**
     * Snapshot written by validateEnergyReceived; validatePaidWorkPure and commitPaidWork accept a
     * payment only if it still matches.
     */
    private PumpsMechanicalIntegration.WorkReservation validatedReservation;
    private int validatedMechanicalAmountMl;
    private CrusherBlockEntity.PaidStep validatedCrusherStep;
    /**
     * Set by commitPaidWork and cleared by publishPaidWork; prepareDemand refuses to start a new
     * tick while any of these is still set.
     */
    private CrusherBlockEntity pendingCrusherPublication;
    private PumpsMechanicalIntegration.WorkReservation pendingMechanicalPublication;
    private boolean publicationPending, pendingRunning;
    private int lastMechanicalAmountMl;
    private long lastDemand, lastConsumed;
    /**
     * Status key appended to "status.powerworks.motor." for the meter text and saved with the
     * block.
     */
    private String status = "idle";
    private float previousAngle, shaftAngle;

    public ElectricMotorBlockEntity(BlockPos position, BlockState state) {
        super(Powerworks.MOTOR_ENTITY, position, state);
    }

    public Direction facing() {
        return getBlockState().getValue(ElectricMotorBlock.FACING);
    }

    public boolean enabled() {
        return getBlockState().getValue(ElectricMotorBlock.ENABLED);
    }

    public String statusKey() {
        return status;
    }

    public boolean isRunning() {
        return getBlockState().getValue(ElectricMotorBlock.RUNNING);
    }

    /**
     * Both angles drop by 360 on wrap so the interpolation gap stays the same: previous 348 and
     * current 360 become -12 and 0, not 348 and 0.
     */
    public void tickClientRotor() {
        previousAngle = shaftAngle;
        if (isRunning()) shaftAngle += DEGREES_PER_CLIENT_TICK;
        if (shaftAngle >= 360F) {
            shaftAngle -= 360F;
            previousAngle -= 360F;
        }
    }

    /**
     * Linear blend between the last two client ticks, converted to radians; previous 12, current
     * 24 and partialTick 0.5 give 18 degrees.
     */
    public float getShaftAngle(float partialTick) {
        float smoothed = previousAngle + (shaftAngle - previousAngle)
                * Math.clamp(partialTick, 0F, 1F);
        return (float) Math.toRadians(smoothed);
    }

    /**
     * Returns the crusher directly in front, or null off the server, when removed, when the chunk
     * is not loaded, or when the crusher does not accept this motor.
     */
    private CrusherBlockEntity findCrusher() {
        if (!(level instanceof ServerLevel serverLevel) || isRemoved()) return null;
        BlockPos crusherPosition = worldPosition.relative(facing());
        // Shifting by 4 turns block coordinates into chunk coordinates; getChunkNow returns null
        // rather than loading the chunk.
        LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(
                crusherPosition.getX() >> 4, crusherPosition.getZ() >> 4);
        if (chunk == null) return null;
        BlockEntity candidate = chunk.getBlockEntity(crusherPosition, LevelChunk.EntityCreationType.CHECK);
        if (!(candidate instanceof CrusherBlockEntity crusher) || crusher.isRemoved()) return null;
        // The block there must still be a CrusherBlock whose state is the very one the entity
        // holds, so an entity left behind by a replaced block is ignored.
        BlockState crusherState = chunk.getBlockState(crusherPosition);
        if (!(crusherState.getBlock() instanceof CrusherBlock)
                || crusherState != crusher.getBlockState()
                || !crusher.acceptsMotor(this)) return null;
        return crusher;
    }

    /**
     * Prepares this tick's crusher or mechanical work and returns the energy it needs.
     */
    @Override
    public long prepareDemand() {
        // A tick may start only after the previous tick's committed work was published.
        if (publicationPending || pendingCrusherPublication != null
                || pendingMechanicalPublication != null)
            throw new IllegalStateException("Previous motor work has not been published");
        // Drops last tick's reservation and resets the per-tick results before anything is looked
        // up again.
        closeWorkReservation();
        lastConsumed = lastDemand = 0L;
        lastMechanicalAmountMl = 0;
        paidCommittedAmount = -1L;
        paidCommittedGameTime = -1L;
        preparedCrusher = findCrusher();
        preparedMechanical = null;
        preparedMechanicalKind = null;
        preparedMechanicalProfile = null;
        selectedPumpjackWork = null;
        preparedMechanicalRequestedMl = 0;
        preparedMechanicalEnergy = 0L;
        // Priority: transfer is considered only without a crusher, and pumpjack only when there is
        // neither a crusher nor an adjacent transfer machine.
        preparedTransfer = preparedCrusher == null
                && PumpsMechanicalIntegration.hasAdjacentTransferMachine(this);
        preparedTransferConnected = preparedTransfer
                && PumpsMechanicalIntegration.hasConnectedMachine(this);
        preparedPumpjack = preparedCrusher == null && !preparedTransfer
                && PumpsMechanicalIntegration.hasConnectedMachine(this);
        // Stamped so validateDispatch can reject payment from a later tick.
        preparedGameTime = level == null ? -1L : level.getGameTime();
        preparedRevision = workRevision;
        // A disabled motor asks for nothing and tells the crusher it is disabled.
        if (!enabled()) {
            status = "disabled";
            report(CrusherBlockEntity.Status.DISABLED);
        } else if (preparedCrusher == null) {
            preparedMechanical = PumpsMechanicalIntegration.prepare(this);
            if (preparedMechanical != null) {
                // An offer carried over from another tick would price stale work.
                if (preparedMechanical.gameTime() != preparedGameTime)
                    throw new IllegalStateException("Mechanical offer is not from this tick");
                preparedMechanicalKind = preparedMechanical.kind();
                preparedMechanicalProfile = preparedMechanical.profile();
                preparedMechanicalRequestedMl = preparedMechanical.requestedMl();
                preparedMechanicalEnergy = preparedMechanical.energyRequired();
                // Each offer kind is checked against its own price rule: transfer and volume
                // pumpjacks by their contracts, any other pumpjack must ask for a positive amount
                // at exactly DEMAND, and every other kind throws.
                if (preparedMechanicalKind == PumpsMechanicalIntegration.WorkKind.TRANSFER) {
                    TransferPumpWorkContract.validateOffer(
                            preparedMechanicalRequestedMl, preparedMechanicalEnergy);
                } else if (preparedMechanicalKind == PumpsMechanicalIntegration.WorkKind.PUMPJACK
                        && preparedMechanicalProfile
                                == PumpsMechanicalIntegration.WorkProfile.PUMPJACK_VOLUME) {
                    PumpjackWorkContract.validateSelection(
                            preparedMechanicalRequestedMl, preparedMechanicalEnergy);
                } else if (preparedMechanicalKind != PumpsMechanicalIntegration.WorkKind.PUMPJACK
                        || preparedMechanicalRequestedMl <= 0
                        || preparedMechanicalEnergy != DEMAND) {
                    throw new IllegalStateException(
                            "Unsupported mechanical offer quantity or price");
                }
                lastDemand = preparedMechanicalEnergy;
                status = preparedMechanicalKind == PumpsMechanicalIntegration.WorkKind.TRANSFER
                        ? "transfer_no_power"
                        : "no_power";
            } else {
                status = preparedTransfer
                        ? preparedTransferConnected ? "transfer_idle" : "transfer_missing"
                        : preparedPumpjack ? "pumpjack_idle" : "no_machine";
            }
        } else {
            // Only a NO_POWER readiness leads to a demand; every other readiness leaves demand at
            // zero.
            CrusherBlockEntity.Status readiness = preparedCrusher.prepareWork();
            status = readiness.key();
            report(readiness);
            if (readiness == CrusherBlockEntity.Status.NO_POWER) lastDemand = DEMAND;
        }
        // Runs after the status is set because a coasting stroke overrides it with
        // "transfer_running".
        prepareTransferAnimation();
        return lastDemand;
    }

    private void prepareTransferAnimation() {
        // True for the 10 ticks starting at the last paid transfer tick.
        boolean paidTick = MotorStrokeCoast.inWindow(
                lastPaidTransferTick, preparedGameTime);
        // The animation target is looked up only while enabled and either transfer work is offered
        // now or a paid stroke is still in its window.
        preparedTransferAnimation = enabled() && (preparedMechanicalKind
                        == PumpsMechanicalIntegration.WorkKind.TRANSFER || paidTick)
                ? PumpsMechanicalIntegration.transferAnimationTarget(this) : null;
        boolean sameTransferMachine = lastPaidTransferAnimation != null
                && lastPaidTransferAnimation.equals(preparedTransferAnimation);
        // Coasting needs zero demand this tick plus the same machine inside the window, so a tick
        // that is paying again is never counted as coasting.
        preparedTransferCoasting = lastDemand == 0L && MotorStrokeCoast.continues(
                lastPaidTransferTick, preparedGameTime, sameTransferMachine);
        // Forgets the paid stroke once its window has passed or the target machine is a different
        // one.
        if (!paidTick || !sameTransferMachine) clearPaidTransferAnimation();
        if (preparedTransferCoasting) status = "transfer_running";
    }

    /** Only cosmetic transfer decoration is cleared; payment state is separate. */
    private void clearPaidTransferAnimation() {
        lastPaidTransferTick = -1L;
        lastPaidTransferAnimation = null;
    }

    @Override
    public boolean hasPreparedExternalWork() {
        // Only mechanical offers count as external; crusher work needs no reservation.
        return preparedMechanical != null;
    }

    public boolean hasPreparedMechanicalWork() {
        return hasPreparedExternalWork();
    }

    /**
     * Payment is all or nothing: with a demand of 8, 0 and 8 pass while 4 throws. It must also
     * arrive on the server thread, on the prepared tick, before this tick was committed or
     * reported.
     */
    private void validateDispatch(long consumed) {
        if (!(level instanceof ServerLevel serverLevel)
                || !serverLevel.getServer().isSameThread()
                || preparedGameTime != level.getGameTime()
                || committedGameTime == level.getGameTime()
                || paidCommittedGameTime == level.getGameTime()
                || consumed < 0L || consumed > lastDemand
                || consumed != 0L && consumed != lastDemand) {
            throw new IllegalStateException("Motor received an invalid or repeated powered tick");
        }
    }

    /**
     * Any block state change, reload or removal after prepareDemand bumps workRevision and fails
     * this check.
     */
    private void validatePreparedSource() {
        if (isRemoved() || !enabled() || workRevision != preparedRevision)
            throw new IllegalStateException("Prepared motor work changed before dispatch");
    }

    @Override
    public boolean tryReserveWork(long consumed) {
        validateDispatch(consumed);
        // prepareDemand releases the previous reservation, so a second one here means a reserve
        // call was repeated within the tick.
        if (workReservation != null)
            throw new IllegalStateException("Motor already holds a work reservation");
        // Zero payment and crusher work need no reservation and always proceed.
        if (consumed == 0L || preparedMechanical == null) return true;
        validatePreparedSource();
        workReservation = preparedMechanical.tryReserve();
        // The demand is left unchanged; only the status reports that the machine refused.
        if (workReservation == null) {
            status = "mechanical_unavailable";
            return false;
        }
        return true;
    }

    @Override
    public long reservedWorkDemand(long originallySelected) {
        validateDispatch(originallySelected);
        if (workReservation == null || preparedMechanicalProfile
                != PumpsMechanicalIntegration.WorkProfile
                .PUMPJACK_VOLUME) return originallySelected;
        if (selectedPumpjackWork != null)
            throw new IllegalStateException("Pumpjack selection already frozen");
        int amountMl = workReservation.amountMl();
        long energyRequired = workReservation.energyRequired();
        if (amountMl <= 0 || amountMl > preparedMechanicalRequestedMl
                || energyRequired > originallySelected)
            throw new IllegalStateException("Reserved pumpjack exceeds its funded preview");
        selectedPumpjackWork = new PumpjackWorkContract.Selection(
                amountMl, energyRequired);
        lastDemand = energyRequired;
        return energyRequired;
    }

    @Override
    public boolean reservedWorkSelectionChanged() {
        // True when the frozen pumpjack selection holds a different volume than prepareDemand
        // asked for.
        return selectedPumpjackWork != null
                && selectedPumpjackWork.amountMl() != preparedMechanicalRequestedMl;
    }

    @Override
    public void validateEnergyReceived(long consumed) {
        // Old validation is cleared first so a throw below leaves nothing marked as validated.
        clearValidation();
        validateDispatch(consumed);
        if (consumed != 0L) {
            validatePreparedSource();
            if (preparedMechanical != null) {
                if (workReservation == null || !workReservation.valid())
                    throw new IllegalStateException("Prepared mechanical work is no longer reserved");
                int reservedAmount = workReservation.amountMl();
                boolean transferWork =
                        preparedMechanicalKind == PumpsMechanicalIntegration.WorkKind.TRANSFER;
                boolean pumpjackVolumeWork = preparedMechanicalProfile
                        == PumpsMechanicalIntegration.WorkProfile.PUMPJACK_VOLUME;
                // The reserved volume must stay between 1 and the requested amount; volume
                // pumpjacks must match the frozen selection, and every other kind must cost
                // exactly the offered energy.
                if (reservedAmount <= 0 || reservedAmount > preparedMechanicalRequestedMl)
                    throw new IllegalStateException("Reserved mechanical amount changed before dispatch");
                if (pumpjackVolumeWork) {
                    if (selectedPumpjackWork == null
                            || !selectedPumpjackWork.matchesReservation(
                            reservedAmount, workReservation.energyRequired())) {
                        throw new IllegalStateException("Reserved mechanical amount changed before dispatch");
                    }
                } else if (workReservation.energyRequired() != preparedMechanicalEnergy) {
                    throw new IllegalStateException("Reserved mechanical amount changed before dispatch");
                }
                if (transferWork && !TransferPumpWorkContract.matchesReservation(
                        preparedMechanicalRequestedMl, preparedMechanicalEnergy,
                        reservedAmount, workReservation.energyRequired())) {
                    throw new IllegalStateException("Reserved mechanical amount changed before dispatch");
                }
                if (pumpjackVolumeWork) selectedPumpjackWork.validatePayment(consumed);
                validatedMechanicalAmountMl = reservedAmount;
            } else {
                // Crusher work is valid only if the same crusher is still found in front and
                // agrees to a powered step.
                if (preparedCrusher == null || preparedCrusher != findCrusher())
                    throw new IllegalStateException("Prepared crusher work changed before dispatch");
                validatedCrusherStep = preparedCrusher.preparePoweredTick(this);
            }
        }
        // Recorded even for a zero payment, so a zero commit can still pass commitPaidWork.
        validatedGameTime = preparedGameTime;
        validatedAmount = consumed;
        validatedRevision = workRevision;
        validatedReservation = workReservation;
    }

    @Override
    public boolean validatePaidWorkPure(long consumed) {
        if (validatedGameTime != preparedGameTime || validatedAmount != consumed
                || validatedRevision != workRevision
                || validatedReservation != workReservation
                || preparedGameTime != level.getGameTime() || isRemoved()
                || consumed != 0L && !enabled()) return false;
        // Zero payment needs no work source and is accepted even while disabled.
        if (consumed == 0L) return true;
        if (preparedMechanical == null)
            return preparedCrusher != null
                    && preparedCrusher.validatePreparedStep(validatedCrusherStep);
        if (workReservation == null || !workReservation.validPure()) return false;
        if (preparedMechanicalProfile
                != PumpsMechanicalIntegration.WorkProfile.PUMPJACK_VOLUME) return true;
        return selectedPumpjackWork != null
                && selectedPumpjackWork.energyRequired() == consumed
                && selectedPumpjackWork.matchesReservation(
                workReservation.amountMl(), workReservation.energyRequired())
                && validatedMechanicalAmountMl == selectedPumpjackWork.amountMl();
    }

    @Override
    public void commitPaidWork(long consumed) {
        // Commit requires the network controller to be committing exactly this consumer and
        // amount, a snapshot matching the current state, and no earlier commit this tick.
        if (!PowerNetworkController.isCommittingPaidWork(this, consumed)
                || validatedGameTime < 0L
                || validatedGameTime != preparedGameTime
                || validatedAmount != consumed
                || validatedRevision != workRevision
                || validatedReservation != workReservation
                || paidCommittedGameTime == preparedGameTime)
            throw new IllegalStateException("Motor work has no validated payment authority");
        // Copied before clearValidation wipes the snapshot.
        CrusherBlockEntity.PaidStep crusherStep = validatedCrusherStep;
        int mechanicalAmountMl = validatedMechanicalAmountMl;
        clearValidation();
        paidCommittedGameTime = preparedGameTime;
        paidCommittedAmount = consumed;
        // Work happens only when the full demand was paid; a zero payment still marks publication
        // pending so the running state gets refreshed.
        boolean paidMechanicalWork = consumed > 0L && consumed == lastDemand;
        lastConsumed = consumed;
        pendingRunning = false;
        publicationPending = true;
        if (paidMechanicalWork) {
            if (preparedMechanical != null) {
                // The reservation commits now, but it is published only in publishPaidWork.
                pendingMechanicalPublication = workReservation;
                workReservation.commit();
                if (preparedMechanicalKind
                        == PumpsMechanicalIntegration.WorkKind.TRANSFER) {
                    // Starts the coasting window that prepareTransferAnimation checks on the
                    // following ticks.
                    lastPaidTransferTick = preparedGameTime;
                    lastPaidTransferAnimation = preparedTransferAnimation;
                }
                lastMechanicalAmountMl = mechanicalAmountMl;
                status = preparedMechanicalKind
                        == PumpsMechanicalIntegration.WorkKind.TRANSFER
                                ? "transfer_running" : "pumpjack_running";
            } else {
                pendingCrusherPublication = preparedCrusher;
                preparedCrusher.commitPoweredTick(crusherStep);
                status = "running";
            }
        }
        // Published as RUNNING: true after paid work or during a coasting stroke.
        pendingRunning = paidMechanicalWork || preparedTransferCoasting;
    }

    public void commitMechanicalWork(long consumed) {
        commitPaidWork(consumed);
    }

    @Override
    public void onEnergyReceived(long consumed) {
        // Must come after commitPaidWork with the same amount and only once per tick; the stamp
        // then makes validateDispatch refuse any later payment this tick.
        if (paidCommittedGameTime != preparedGameTime
                || paidCommittedAmount != consumed
                || committedGameTime == preparedGameTime || !publicationPending)
            throw new IllegalStateException("Motor work was not committed or was already reported");
        committedGameTime = preparedGameTime;
    }

    @Override
    public void publishPaidWork() {
        // The nested finally blocks still publish the crusher step and update RUNNING if the
        // mechanical publish throws; in that case pendingMechanicalPublication stays set and the
        // next prepareDemand throws.
        CrusherBlockEntity crusher = pendingCrusherPublication;
        pendingCrusherPublication = null;
        boolean runningPending = publicationPending;
        boolean running = pendingRunning;
        publicationPending = false;
        try {
            PumpsMechanicalIntegration.WorkReservation mechanical =
                    pendingMechanicalPublication;
            if (mechanical != null) {
                mechanical.publish();
                pendingMechanicalPublication = null;
            }
        } finally {
            try {
                if (crusher != null) crusher.publishPoweredTick();
            } finally {
                // Without a commit since the last publish, the block state is left alone.
                if (runningPending) updateRunning(running);
            }
        }
    }

    private void clearValidation() {
        validatedAmount = -1L;
        validatedGameTime = -1L;
        validatedRevision = -1L;
        validatedReservation = null;
        validatedMechanicalAmountMl = 0;
        validatedCrusherStep = null;
    }

    @Override
    public void closeWorkReservation() {
        clearValidation();
        var reservation = workReservation;
        workReservation = null;
        selectedPumpjackWork = null;
        if (reservation != null) reservation.close();
    }

    @Override
    public void networkStopped() {
        closeWorkReservation();
        clearPaidTransferAnimation();
        preparedTransferAnimation = null;
        preparedTransferCoasting = false;
        lastConsumed = lastDemand = 0L;
        lastMechanicalAmountMl = 0;
        preparedMechanical = null;
        preparedPumpjack = preparedTransferConnected = preparedTransfer = false;
        preparedMechanicalKind = null;
        preparedMechanicalRequestedMl = 0;
        preparedMechanicalEnergy = 0L;
        paidCommittedAmount = paidCommittedGameTime = -1L;
        preparedCrusher = findCrusher();
        preparedGameTime = -1L;
        status = "network_limit";
        report(CrusherBlockEntity.Status.NETWORK_LIMIT);
        updateRunning(false);
    }

    private void report(CrusherBlockEntity.Status value) {
        // Only a crusher receives status reports; mechanical machines get none.
        if (preparedCrusher != null) preparedCrusher.reportMotorStatus(this, value);
    }

    private void updateRunning(boolean running) {
        // Skipped on the client-less case, after removal, or once the block is no longer a motor.
        if (level == null || isRemoved() || !(getBlockState().getBlock() instanceof ElectricMotorBlock))
            return;
        // Writes only on a change; flag 2 sends the new state to clients without notifying
        // neighbours.
        if (isRunning() != running)
            level.setBlock(getBlockPos(),
                    getBlockState().setValue(ElectricMotorBlock.RUNNING, running), 2);
    }

    @Override
    public void showMeter(Player player) {
        super.showMeter(player);
        // The crusher-style message, with progress out of 100, is used only when no pumpjack or
        // transfer machine was prepared or can currently be found.
        if (!preparedPumpjack && !preparedTransfer
                && !PumpsMechanicalIntegration.hasConnectedMachine(this)
                && !PumpsMechanicalIntegration.hasAdjacentTransferMachine(this)) {
            CrusherBlockEntity crusher = findCrusher();
            player.sendSystemMessage(Component.translatable(
                    "message.powerworks.motor_status",
                    Component.translatable(
                            "status.powerworks.motor." + status),
                    crusher == null ? 0 : crusher.getWorkProgress(),
                    100, lastDemand, lastConsumed));
        } else {
            player.sendSystemMessage(Component.translatable(
                    "message.powerworks.motor_mechanical_status",
                    Component.translatable(
                            "status.powerworks.motor." + status),
                    lastMechanicalAmountMl, lastDemand, lastConsumed));
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        // Releases held work first, then resets every per-tick and meter value after the base
        // load, leaving status "idle".
        closeWorkReservation();
        clearPaidTransferAnimation();
        preparedTransferAnimation = null;
        preparedTransferCoasting = false;
        super.loadAdditional(input);
        preparedCrusher = null;
        preparedMechanical = null;
        preparedPumpjack = preparedTransferConnected = preparedTransfer = false;
        preparedMechanicalKind = null;
        preparedMechanicalRequestedMl = 0;
        preparedMechanicalEnergy = 0L;
        // Bumping the revision makes any work prepared before the load fail
        // validatePreparedSource.
        ++workRevision;
        committedGameTime = preparedGameTime = paidCommittedAmount = paidCommittedGameTime = -1L;
        lastMechanicalAmountMl = 0;
        lastConsumed = lastDemand = 0L;
        status = "idle";
    }

    @Override
    public void setBlockState(BlockState state) {
        // Any state change, such as toggling ENABLED, invalidates work prepared against the old
        // state.
        if (state != getBlockState()) ++workRevision;
        super.setBlockState(state);
    }

    @Override
    public void setRemoved() {
        // Releases the reservation and bumps the revision so payment cannot reach work prepared
        // before removal.
        closeWorkReservation();
        clearPaidTransferAnimation();
        preparedTransferAnimation = null;
        preparedTransferCoasting = false;
        preparedMechanical = null;
        preparedGameTime = -1L;
        ++workRevision;
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        // Stores the last meter values under these keys.
        super.saveAdditional(output);
        output.putLong("LastMotorDemand", lastDemand);
        output.putLong("LastMotorConsumed", lastConsumed);
        output.putString("LastMotorStatus", status);
        output.putInt("LastMotorMechanicalAmountMl", lastMechanicalAmountMl);
    }
}
