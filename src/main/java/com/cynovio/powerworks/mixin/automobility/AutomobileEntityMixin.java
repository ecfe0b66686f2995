/*
 * Gives Automobility automobiles that carry the electric engine a traction battery that is paid
 * from on every movement tick, recharged by regenerative braking and carried through saving,
 * garage moves and item drops. The raw battery tag lives on the entity, and the server publishes
 * its stored energy (or -1) through a synced entity data accessor that clients read. The
 * movementTick head decides the drive direction, charges the battery through TractionDrive and
 * rewrites the driver input for the native code. The updateEngineSpeed hook then keeps the engine
 * speed from growing in a direction that was not paid for, and the movementTick return hook
 * restores the input. ModifyArg hooks report each engine speed drop to VehicleRegeneration. The
 * tick tail finishes regeneration, commits the battery, sends overlay notices and samples the
 * parking position used by the parked and cable checks.
 */
package com.cynovio.powerworks.mixin.automobility;

import com.cynovio.powerworks.access.NetworkPermission;
import com.cynovio.powerworks.access.VehicleAccessService;
import com.cynovio.powerworks.compat.automobility.AutomobilityBridge;
import com.cynovio.powerworks.compat.automobility.MomentumDriveBridge;
import com.cynovio.powerworks.compat.automobility.ReverseDriveBridge;
import com.cynovio.powerworks.compat.automobility.VehicleBatteryAccess;
import com.cynovio.powerworks.compat.automobility.VehicleBatterySyncAccess;
import com.cynovio.powerworks.compat.automobility.VehicleNetworkAccess;
import com.cynovio.powerworks.compat.automobility.VehicleRegeneration;
import com.cynovio.powerworks.compat.automobility.garage.GarageCarrierAccess;
import com.cynovio.powerworks.compat.automobility.garage.GarageEngineCarrierAccess;
import com.cynovio.powerworks.compat.automobility.garage.GarageEngineLeaseGate;
import com.cynovio.powerworks.compat.automobility.garage.GarageEngineMutationPermit;
import com.cynovio.powerworks.compat.automobility.garage.GarageMutationPermit;
import com.cynovio.powerworks.vehicle.ChargingCables;
import com.cynovio.powerworks.vehicle.GarageQuiescenceIndex;
import com.cynovio.powerworks.vehicle.RawBatteryData;
import com.cynovio.powerworks.vehicle.RegenerationNotice;
import com.cynovio.powerworks.vehicle.RegenerativeBraking;
import com.cynovio.powerworks.vehicle.ReverseBrakeGuardBinding;
import com.cynovio.powerworks.vehicle.ReverseBrakeLatch;
import com.cynovio.powerworks.vehicle.TractionBatteryState;
import com.cynovio.powerworks.vehicle.TractionDrive;
import com.cynovio.powerworks.vehicle.VehicleGarageGate;

import io.github.foundationgames.automobility.automobile.AutomobileEngine;
import io.github.foundationgames.automobility.automobile.AutomobileFrame;
import io.github.foundationgames.automobility.automobile.AutomobileWheel;
import io.github.foundationgames.automobility.entity.AutomobileEntity;
import io.github.foundationgames.automobility.item.AutomobileEngineItem;
import io.github.foundationgames.automobility.item.AutomobilityItems;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pseudo lets the target be named by string, so the mixin does not need the Automobility class at
 * compile time. Every added field and method carries the powerworks$ prefix so it cannot clash
 * with members of the target.
 */
@Pseudo
@Mixin(targets = "io.github.foundationgames.automobility.entity.AutomobileEntity", remap = false, priority = 1000)
public abstract class AutomobileEntityMixin implements VehicleBatteryAccess, GarageCarrierAccess,
        GarageEngineCarrierAccess {
    /**
     * Entity data key of the installed engine; powerworks$engine reads it, so every electric check
     * follows the synced engine, not the garage components.
     */
    @Shadow
    @Final
    private static EntityDataAccessor<Holder<AutomobileEngine>> ENGINE_TYPE;
    /**
     * For electric engines the updateEngineSpeed hook cancels the native setter and writes this
     * field itself. Load and movement code also replace non-finite values with zero.
     */
    @Shadow
    private float engineSpeed;
    /**
     * Max-ed with engineSpeed to feed the local reverse latch, and reset to zero on load when it
     * is not finite.
     */
    @Shadow
    private float hSpeed;
    /**
     * This field and the boost fields below it are zeroed together by powerworks$clearBoost, which
     * keeps electric vehicles from holding any boost.
     */
    @Shadow
    private float boostSpeed;
    @Shadow
    private float lastBoostSpeed;
    @Shadow
    private int boostTimer;
    @Shadow
    private float boostPower;
    @Shadow
    private int turboCharge;
    /**
     * Forced to false when an electric vehicle's burnoutTick is cancelled.
     */
    @Shadow
    private boolean burningOut;
    /**
     * This flag and the collision, drift, off-road and added-velocity fields below are read only
     * by powerworks$unsafeRecovery.
     */
    @Shadow
    private boolean touchingWall;
    @Shadow
    private int hadVehicleCollision;
    @Shadow
    private boolean drifting;
    @Shadow
    private boolean offRoad;
    @Shadow
    private Vec3 addedVelocity;

    /**
     * Raw battery tag owned by this entity; null means no battery. Every setter stores a copy, and
     * the public getters return a compound view or a copy, so callers never hold this instance.
     */
    @Unique
    @Nullable
    private Tag powerworks$batteryData;
    /**
     * True from the readAdditionalSaveData head until its tail has restored the battery. While
     * set, an engine change in setComponents skips the ownership check and the empty-battery
     * creation.
     */
    @Unique
    private boolean powerworks$readingBattery;
    /**
     * Set once an engine item carrying the battery has been spawned, so later drop paths neither
     * spawn a second engine nor let the native drop run. Cleared on engine change, garage engine
     * mutation and load.
     */
    @Unique
    private boolean powerworks$engineDropped;
    /**
     * Game time of the last paid movementTick; Long.MIN_VALUE means none. It stops a second
     * movementTick in the same game tick and tells the tick tail whether lastDriveConsumed belongs
     * to the current tick.
     */
    @Unique
    private long powerworks$lastDriveTick = Long.MIN_VALUE;
    /**
     * Energy TractionDrive took in the last movement tick; zero when it took none or the tick was
     * refused.
     */
    @Unique
    private long powerworks$lastDriveConsumed;
    /**
     * Short status string set by movementTick and saved with the entity; "idle" after resets.
     */
    @Unique
    private String powerworks$driveStatus = "idle";
    /**
     * True only between the movementTick head and its return. The engine speed hook and the
     * forward braking hook behave differently inside that window.
     */
    @Unique
    private boolean powerworks$movementActive;
    /**
     * The driver's forward and backward input as read before the head rewrites it; the return hook
     * writes both back.
     */
    @Unique
    private boolean powerworks$requestedForward;
    @Unique
    private boolean powerworks$requestedBackward;
    /**
     * Momentum settings sampled at the movementTick head and reused by the braking and coast-decay
     * hooks within the same movementTick.
     */
    @Unique
    private MomentumDriveBridge.State powerworks$momentum = MomentumDriveBridge.DEFAULT;
    /**
     * +1 or -1 when this movement tick paid for traction in that direction, otherwise 0. The
     * engine speed hook lets the speed grow only with this sign.
     */
    @Unique
    private int powerworks$paidDirection;
    /**
     * Position at the last parking sample, null until the first sample or after an engine change.
     */
    @Unique
    @Nullable
    private Vec3 powerworks$lastParkingPosition;
    /**
     * Game time of the last parking sample; Long.MIN_VALUE fails every age check.
     */
    @Unique
    private long powerworks$parkingSampleTick = Long.MIN_VALUE;
    /**
     * Squared distance between the last two parking samples. Infinity, as after a reset or a first
     * sample, makes the parked test fail until a second sample exists.
     */
    @Unique
    private double powerworks$parkingMovementSquared = Double.POSITIVE_INFINITY;
    /**
     * Created on first use by powerworks$regeneration; read it through that accessor, since this
     * field may still be null.
     */
    @Unique
    private VehicleRegeneration powerworks$regeneration;
    /**
     * Created on first use by powerworks$regenerationNotice; read it through that accessor.
     */
    @Unique
    private RegenerationNotice powerworks$regenerationNotice;
    /**
     * Player the current notice sequence belongs to; a different controlling player resets the
     * notice.
     */
    @Unique
    @Nullable
    private UUID powerworks$noticeDriver;
    /**
     * Set when a recovery reset cancels a pending battery notice, so the next notice tick sends
     * the battery overlay anyway.
     */
    @Unique
    private boolean powerworks$restoreBatteryNotice;
    /**
     * True only while powerworks$commitBattery runs; setRawBatteryData then skips the recovery
     * reset, so battery writes from the drive and regeneration path keep the regeneration state.
     */
    @Unique
    private boolean powerworks$internalBatteryCommit;
    /**
     * Local reverse latch used when the shared reverse guard is unavailable; reset to READY
     * whenever the driver changes or a tick is skipped.
     */
    @Unique
    private ReverseBrakeLatch powerworks$reverseBrake = ReverseBrakeLatch.READY;
    /**
     * Driver sampled by the last movementTick. Notices show recovered energy only to this player.
     */
    @Unique
    @Nullable
    private UUID powerworks$reverseDriver;
    /**
     * Game time of that sample; the latch survives only when the next sample comes exactly one
     * tick later.
     */
    @Unique
    private long powerworks$reverseSampleTick = Long.MIN_VALUE;
    /**
     * Pending-publication activity opened by the first deferred network transfer and held until
     * powerworks$publishNetworkBattery closes it.
     */
    @Unique
    private GarageQuiescenceIndex<UUID>.Activity powerworks$networkPublication;
    /**
     * Owner-mutation activity held for the length of a movementTick. A non-null value at the next
     * head means the previous return hook never ran, and the head throws.
     */
    @Unique
    private GarageQuiescenceIndex<UUID>.Activity powerworks$movementResource;

    /**
     * Registry id of the engine in ENGINE_TYPE, or "" when the holder has no key.
     */
    @Override
    public String powerworks$garageEngineId() {
        return this.powerworks$engine().unwrapKey().map(key -> key.identifier().toString()).orElse("");
    }

    /**
     * The permit must accept the vehicle as quiet before anything changes. The battery is replaced
     * without publishing, since publication is the separate garagePublish step. Recovery and the
     * reverse latch are reset because their samples belong to the old battery.
     */
    @Override
    public void powerworks$garageBattery(GarageMutationPermit permit, Tag raw) {
        permit.requireQuiet(this.powerworks$self());
        this.powerworks$batteryData = raw == null ? null : raw.copy();
        this.powerworks$resetRecovery();
        this.powerworks$resetReverseBrake();
    }

    @Override
    public void powerworks$garagePublish(GarageMutationPermit permit) {
        permit.requirePublication(this.powerworks$self());
        this.powerworks$publishBattery();
    }

    /**
     * Reads the garage components rather than ENGINE_TYPE; no components yields "".
     */
    @Override
    public String powerworks$engineGarageEngineId() {
        final var components = this.powerworks$self().garageComponents();
        return components == null
                ? ""
                : components.engine().unwrapKey().map(key -> key.identifier().toString()).orElse("");
    }

    /**
     * Besides the battery, this clears the whole drive, drop and parking state, because the engine
     * itself is being swapped under the permit.
     */
    @Override
    public void powerworks$engineGarageBattery(GarageEngineMutationPermit permit, Tag raw) {
        permit.requireQuiet(this.powerworks$self(), raw);
        this.powerworks$batteryData = raw == null ? null : raw.copy();
        this.powerworks$resetRecovery();
        this.powerworks$resetReverseBrake();
        this.powerworks$engineDropped = false;
        this.powerworks$paidDirection = 0;
        this.powerworks$lastDriveTick = Long.MIN_VALUE;
        this.powerworks$lastDriveConsumed = 0L;
        this.powerworks$movementActive = false;
        this.powerworks$driveStatus = "idle";
        this.powerworks$lastParkingPosition = null;
        this.powerworks$parkingSampleTick = Long.MIN_VALUE;
        this.powerworks$parkingMovementSquared = Double.POSITIVE_INFINITY;
    }

    /**
     * Electric-ness is judged by the garage component engine id instead of ENGINE_TYPE. The
     * published value is the decoded stored energy, or -1 when the engine is not electric or the
     * tag does not decode. Unlike publishBattery there is no client-side check.
     */
    @Override
    public void powerworks$engineGaragePublish(GarageEngineMutationPermit permit) {
        permit.requirePublication(this.powerworks$self());
        final var electric = AutomobilityBridge.ELECTRIC_ENGINE.identifier().toString()
                .equals(this.powerworks$engineGarageEngineId());
        final var state = electric ? AutomobilityBridge.decodeRawBattery(this.powerworks$batteryData) : null;
        this.powerworks$self().getEntityData().set(
                ((VehicleBatterySyncAccess) this.powerworks$self()).powerworks$batteryEnergyAccessor(),
                state == null ? -1L : state.stored());
    }

    @Unique
    private void powerworks$resetReverseBrake() {
        this.powerworks$reverseBrake = ReverseBrakeLatch.READY;
        this.powerworks$reverseDriver = null;
        this.powerworks$reverseSampleTick = Long.MIN_VALUE;
    }

    @Unique
    private VehicleRegeneration powerworks$regeneration() {
        if (this.powerworks$regeneration == null) {
            this.powerworks$regeneration = new VehicleRegeneration();
        }
        return this.powerworks$regeneration;
    }

    @Unique
    private RegenerationNotice powerworks$regenerationNotice() {
        if (this.powerworks$regenerationNotice == null) {
            this.powerworks$regenerationNotice = new RegenerationNotice();
        }
        return this.powerworks$regenerationNotice;
    }

    /**
     * Resets regeneration and the notice. If the cancelled notice was a battery notice, the OR
     * keeps the restore flag set until sendBatteryNotice uses it.
     */
    @Unique
    private void powerworks$resetRecovery() {
        this.powerworks$regeneration().reset();
        this.powerworks$restoreBatteryNotice |=
                this.powerworks$regenerationNotice().reset().kind() == RegenerationNotice.Kind.BATTERY;
    }

    /**
     * The finally block clears the flag even when setBattery throws; a flag left set would make
     * every later owner write skip the recovery reset.
     */
    @Unique
    private void powerworks$commitBattery(TractionBatteryState state) {
        this.powerworks$internalBatteryCommit = true;
        try {
            this.powerworks$setBattery(state);
        } finally {
            this.powerworks$internalBatteryCommit = false;
        }
    }

    /**
     * Compound view of the raw tag; null when there is none.
     */
    @Override
    @Nullable
    public CompoundTag powerworks$getBatteryData() {
        return RawBatteryData.compound(this.powerworks$batteryData);
    }

    @Override
    public void powerworks$setBatteryData(@Nullable CompoundTag data) {
        this.powerworks$setRawBatteryData(data);
    }

    @Override
    @Nullable
    public Tag powerworks$getRawBatteryData() {
        return RawBatteryData.copy(this.powerworks$batteryData);
    }

    /**
     * Runs inside an owner-mutation gate activity that try-with-resources closes even on failure.
     * Outside writes reset recovery, because the stored energy no longer follows from the observed
     * motion. The data is copied, then published.
     */
    @Override
    public void powerworks$setRawBatteryData(@Nullable Tag data) {
        try (final var ignored = VehicleGarageGate.begin(this.powerworks$self(),
                GarageQuiescenceIndex.Kind.OWNER_MUTATION)) {
            if (!this.powerworks$internalBatteryCommit) {
                this.powerworks$resetRecovery();
            }
            this.powerworks$batteryData = data == null ? null : data.copy();
            this.powerworks$publishBattery();
        }
    }

    /**
     * Discharge variant: the transfer may not raise the stored energy.
     */
    @Override
    public void powerworks$setBatteryForNetwork(TractionBatteryState expected, TractionBatteryState after) {
        this.powerworks$transferBatteryForNetwork(expected, after, false);
    }

    /**
     * Charge variant: the transfer may not lower the stored energy.
     */
    @Override
    public void powerworks$receiveBatteryForNetwork(TractionBatteryState expected, TractionBatteryState after) {
        this.powerworks$transferBatteryForNetwork(expected, after, true);
    }

    /**
     * Applies a battery change that a network has already computed, and only when the battery
     * still equals the expected state. The server thread, a live registered entity, an electric
     * engine and the same battery id and capacity are also required. For example, charging from
     * expected stored 100 to after stored 90 throws. The new tag is built before the pending
     * activity opens, so a failure there leaves no activity open. The battery is not published
     * here; the caller must finish with powerworks$publishNetworkBattery.
     */
    @Unique
    private void powerworks$transferBatteryForNetwork(
            TractionBatteryState expected,
            TractionBatteryState after,
            boolean charging) {
        final var self = this.powerworks$self();
        VehicleGarageGate.requireOpen(self);
        if (!(self.level() instanceof ServerLevel server)
                || !server.getServer().isSameThread()
                || self.isRemoved()
                || !self.isAlive()
                || server.getEntity(self.getUUID()) != self
                || !this.powerworks$electric()
                || expected == null
                || after == null
                || !expected.equals(this.powerworks$getBattery())
                || !expected.id().equals(after.id())
                || expected.capacity() != after.capacity()
                || (charging ? after.stored() < expected.stored() : after.stored() > expected.stored())) {
            throw new IllegalStateException("Invalid deferred vehicle battery transfer");
        }
        final var data = AutomobilityBridge.updateBatteryData(this.powerworks$batteryData, after);
        // Later transfers before publication reuse the activity that is already open.
        if (this.powerworks$networkPublication == null) {
            this.powerworks$networkPublication =
                    VehicleGarageGate.begin(self, GarageQuiescenceIndex.Kind.PENDING_PUBLICATION);
        }
        this.powerworks$resetRecovery();
        this.powerworks$batteryData = data;
    }

    /**
     * Publishes first and then closes any pending activity; with nothing pending it only
     * publishes. Off the server thread it throws before doing anything.
     */
    @Override
    public void powerworks$publishNetworkBattery() {
        VehicleGarageGate.requireOpen(this.powerworks$self());
        if (!(this.powerworks$self().level() instanceof ServerLevel server)
                || !server.getServer().isSameThread()) {
            throw new IllegalStateException("Vehicle battery publication requires the server thread");
        }
        this.powerworks$publishBattery();
        if (this.powerworks$networkPublication != null) {
            this.powerworks$networkPublication.close();
            this.powerworks$networkPublication = null;
        }
    }

    @Override
    public boolean powerworks$isElectricVehicle() {
        return this.powerworks$electric();
    }

    /**
     * Needs a sample from this very game tick, while cable connection also accepts one a tick old.
     * For example, with a sample at tick 100 and game time 101 this is false but
     * powerworks$canConnectCable is true.
     */
    @Override
    public boolean powerworks$isParked() {
        return this.powerworks$parkingSampleValid(0);
    }

    @Override
    public boolean powerworks$canConnectCable() {
        return this.powerworks$parkingSampleValid(1);
    }

    /**
     * The sample age must lie between zero and maximumAge ticks, no pedal, brake or handbrake may
     * be held, nothing may have been regenerated this tick, and the horizontal speed must be at
     * most 0.01. A squared limit of 0.0004 means a total drift of about 0.02 blocks.
     */
    @Unique
    private boolean powerworks$parkingSampleValid(int maximumAge) {
        final var self = this.powerworks$self();
        // Both the last sampled step and the drift since then must stay within a tiny squared distance.
        return this.powerworks$electric()
                && !VehicleGarageGate.blocked(self)
                && !self.isRemoved()
                && !self.level().isClientSide()
                && this.powerworks$lastParkingPosition != null
                && this.powerworks$parkingSampleTick <= self.level().getGameTime()
                && this.powerworks$parkingSampleTick >= self.level().getGameTime() - maximumAge
                && !self.input.accelerating
                && !self.input.braking
                && !MomentumDriveBridge.state(self).brakeHeld()
                && !MomentumDriveBridge.state(self).handbrakeHeld()
                && this.powerworks$getLastRegenerated() == 0L
                && Math.abs(self.getHSpeed()) <= 0.01F
                && this.powerworks$parkingMovementSquared + self.position()
                        .distanceToSqr(this.powerworks$lastParkingPosition)
                        <= 0.0004;
    }

    /**
     * Reads the synced value, the only battery view a client has: -1 for no valid battery,
     * otherwise the stored energy.
     */
    @Override
    public long powerworks$getSyncedEnergy() {
        return this.powerworks$self().getEntityData().get(
                ((VehicleBatterySyncAccess) this.powerworks$self()).powerworks$batteryEnergyAccessor());
    }

    @Override
    public long powerworks$getLastDriveConsumed() {
        return this.powerworks$lastDriveConsumed;
    }

    /**
     * Energy regeneration credits to the current game time, as VehicleRegeneration computes it.
     */
    @Override
    public long powerworks$getLastRegenerated() {
        return this.powerworks$regeneration().recovered(this.powerworks$self().level().getGameTime());
    }

    @Override
    public long powerworks$getRegenerationCreditMicros() {
        return this.powerworks$regeneration().creditMicros();
    }

    @Override
    public String powerworks$getRegenerationStatus() {
        return this.powerworks$regeneration().status();
    }

    @Override
    public void powerworks$invalidateRegeneration() {
        this.powerworks$resetRecovery();
    }

    /**
     * A garage block resets recovery. Off the server thread, on non-electric or dead vehicles the
     * call is ignored. Unsafe motion or a connected cable resets recovery instead of recording it.
     * Otherwise the motion is recorded against the battery id, or null when no battery decodes.
     */
    @Override
    public void powerworks$observeValidatedMovement(long tick, UUID driver, Vec3 before, Vec3 after) {
        final var self = this.powerworks$self();
        if (VehicleGarageGate.blocked(self)) {
            this.powerworks$resetRecovery();
            return;
        }
        if (!(self.level() instanceof ServerLevel server)
                || !server.getServer().isSameThread()
                || !this.powerworks$electric()
                || self.isRemoved()
                || !self.isAlive()) {
            return;
        }
        if (this.powerworks$unsafeRecovery() || ChargingCables.isConnected(self)) {
            this.powerworks$resetRecovery();
            return;
        }
        final var battery = this.powerworks$getBattery();
        this.powerworks$regeneration().observeValidatedMotion(tick, driver,
                battery == null ? null : battery.id(), before, after);
    }

    @Override
    public String powerworks$getDriveStatus() {
        return this.powerworks$driveStatus;
    }

    /**
     * Server only, so clients never overwrite the synced value. Non-electric vehicles and
     * undecodable tags publish -1.
     */
    @Unique
    private void powerworks$publishBattery() {
        if (this.powerworks$self().level().isClientSide()) {
            return;
        }

        final var state = this.powerworks$electric()
                ? AutomobilityBridge.decodeRawBattery(this.powerworks$batteryData)
                : null;
        this.powerworks$self().getEntityData().set(
                ((VehicleBatterySyncAccess) this.powerworks$self()).powerworks$batteryEnergyAccessor(),
                state == null ? -1L : state.stored());
    }

    /**
     * Mixin idiom: the cast goes through Object because this class is not a subtype of the target
     * at compile time.
     */
    @Unique
    private AutomobileEntity powerworks$self() {
        return (AutomobileEntity) (Object) this;
    }

    @Unique
    private Holder<AutomobileEngine> powerworks$engine() {
        return this.powerworks$self().getEntityData().get(ENGINE_TYPE);
    }

    @Unique
    private boolean powerworks$electric() {
        return AutomobilityBridge.isElectric(this.powerworks$engine());
    }

    /**
     * Runs once per game tick at the end of the entity tick. It finishes regeneration with this
     * tick's drive consumption (zero when movementTick did not pay this tick), commits the result,
     * sends notices and then takes the parking sample. Because the early return keys on
     * parkingSampleTick, regeneration is finished at most once per game tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void powerworks$sampleParkingMovement(CallbackInfo ci) {
        final var self = this.powerworks$self();
        if (VehicleGarageGate.blocked(self)) {
            this.powerworks$resetRecovery();
            return;
        }
        if (self.level().isClientSide()
                || !this.powerworks$electric()
                || self.isRemoved()) {
            return;
        }
        final var tick = self.level().getGameTime();
        if (this.powerworks$parkingSampleTick == tick) {
            return;
        }
        final var before = this.powerworks$getBattery();
        final var after = this.powerworks$regeneration().finish(
                self, before, this.powerworks$lastDriveTick == tick ? this.powerworks$lastDriveConsumed : 0L,
                this.engineSpeed, this.powerworks$unsafeRecovery() || ChargingCables.isConnected(self));
        // Commits only when finish returns a different object than it was given.
        if (after != before) {
            this.powerworks$commitBattery(after);
        }
        this.powerworks$sendBatteryNotice(tick);
        final var position = self.position();
        // For example, a previous position of (0,0,0) and a current one of (0.01,0,0) store
        // 0.0001.
        this.powerworks$parkingMovementSquared = this.powerworks$lastParkingPosition == null
                ? Double.POSITIVE_INFINITY
                : position.distanceToSqr(this.powerworks$lastParkingPosition);
        this.powerworks$lastParkingPosition = position;
        this.powerworks$parkingSampleTick = tick;
    }

    /**
     * Without a connected player driver the notice state is dropped. A new driver starts a fresh
     * sequence, and recovered energy is shown only to the driver movementTick sampled. Otherwise
     * the regenerating overlay is sent on a RECOVERED decision, and the battery overlay on a
     * BATTERY decision, a pending restore, or every 20 ticks while no notice is active.
     */
    @Unique
    private void powerworks$sendBatteryNotice(long tick) {
        final var self = this.powerworks$self();
        final var notice = this.powerworks$regenerationNotice();
        if (!(self.getControllingPassenger() instanceof ServerPlayer player) || player.connection == null) {
            notice.reset();
            this.powerworks$noticeDriver = null;
            this.powerworks$restoreBatteryNotice = false;
            return;
        }
        if (!player.getUUID().equals(this.powerworks$noticeDriver)) {
            notice.reset();
            this.powerworks$noticeDriver = player.getUUID();
            this.powerworks$restoreBatteryNotice = false;
        }
        final var recovered = player.getUUID().equals(this.powerworks$reverseDriver)
                ? this.powerworks$getLastRegenerated()
                : 0L;
        final var decision = notice.tick(tick, recovered);
        if (decision.kind() == RegenerationNotice.Kind.RECOVERED) {
            player.sendOverlayMessage(Component.translatable("message.powerworks.vehicle_regenerating",
                    this.powerworks$getSyncedEnergy(), AutomobilityBridge.BATTERY_CAPACITY,
                    decision.recoveredEnergy()));
        } else if (decision.kind() == RegenerationNotice.Kind.BATTERY
                || this.powerworks$restoreBatteryNotice
                || (!notice.active() && tick % 20L == 0L)) {
            final var stored = this.powerworks$getSyncedEnergy();
            // Below 8 counts as empty, the same minimum the client uses to predict powered
            // traction.
            player.sendOverlayMessage(stored < 0L
                    ? Component.translatable("message.powerworks.vehicle_battery_invalid")
                    : stored < 8L
                            ? Component.translatable("message.powerworks.vehicle_battery_empty",
                                    stored, AutomobilityBridge.BATTERY_CAPACITY)
                            : Component.translatable("message.powerworks.vehicle_battery",
                                    stored, AutomobilityBridge.BATTERY_CAPACITY));
        }
        this.powerworks$restoreBatteryNotice = false;
    }

    /**
     * Runs before native component changes. A garage engine lease may allow the change outright,
     * and nothing happens when the engine key stays the same. During a quiet garage load the
     * change is let through untouched. Otherwise the gate must be open, and an existing battery
     * blocks the change unless a save is being read, since the load tail will set the battery. The
     * battery is then cleared through the owner path, which also publishes, and the per-engine
     * drive and parking state is reset.
     */
    @Inject(method = "setComponents", at = @At("HEAD"))
    private void powerworks$changingEngine(
            Holder<AutomobileFrame> frame,
            Holder<AutomobileWheel> wheel,
            Holder<AutomobileEngine> engine,
            CallbackInfo ci) {
        if (GarageEngineLeaseGate.permitsComponentChange(
                this.powerworks$self(), engine.unwrapKey().map(key -> key.identifier()).orElse(null))) {
            return;
        }
        if (!this.powerworks$engine().unwrapKey().equals(engine.unwrapKey())) {
            if (VehicleGarageGate.quietLoading(this.powerworks$self()) && this.powerworks$readingBattery) {
                return;
            }
            VehicleGarageGate.requireOpen(this.powerworks$self());
            if (!this.powerworks$readingBattery && this.powerworks$batteryData != null) {
                throw new IllegalStateException(
                        "Changing a Powerworks-owned engine requires an ownership transaction");
            }
            this.powerworks$resetReverseBrake();
            this.powerworks$setBatteryData(null);
            this.powerworks$engineDropped = false;
            this.powerworks$paidDirection = 0;
            this.powerworks$lastDriveConsumed = 0L;
            this.powerworks$driveStatus = "idle";
            this.powerworks$lastParkingPosition = null;
            this.powerworks$parkingSampleTick = Long.MIN_VALUE;
            this.powerworks$parkingMovementSquared = Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Skipped while blocked or quietly loading. A newly installed electric engine on the server
     * gets an empty battery unless one exists or a save is being read, and the result is then
     * published.
     */
    @Inject(method = "setComponents", at = @At("TAIL"))
    private void powerworks$installedEngine(
            Holder<AutomobileFrame> frame,
            Holder<AutomobileWheel> wheel,
            Holder<AutomobileEngine> engine,
            CallbackInfo ci) {
        if (VehicleGarageGate.blocked(this.powerworks$self())
                || VehicleGarageGate.quietLoading(this.powerworks$self())) {
            return;
        }
        if (!this.powerworks$readingBattery
                && this.powerworks$electric()
                && !this.powerworks$self().level().isClientSide()
                && this.powerworks$batteryData == null) {
            this.powerworks$setBatteryData(AutomobilityBridge.newEmptyBattery());
        }
        this.powerworks$publishBattery();
    }

    /**
     * A blocked vehicle may only be read during quiet garage loading; the check throws before the
     * native load changes anything.
     */
    @Inject(method = "readAdditionalSaveData", at = @At("HEAD"))
    private void powerworks$beginReadingBattery(ValueInput input, CallbackInfo ci) {
        if (VehicleGarageGate.blocked(this.powerworks$self())
                && !VehicleGarageGate.quietLoading(this.powerworks$self())) {
            throw new IllegalStateException("Raw Garage owner admission required before native load");
        }
        this.powerworks$readingBattery = true;
    }

    /**
     * A quiet load stores the tag directly without publishing, leaving publication to the garage.
     * A normal load goes through setRawBatteryData, which publishes. The reading flag is cleared
     * only after the battery is restored. An electric vehicle without a battery then gets an empty
     * one.
     */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void powerworks$readBattery(ValueInput input, CallbackInfo ci) {
        this.powerworks$resetReverseBrake();
        final var quiet = VehicleGarageGate.quietLoading(this.powerworks$self());
        if (quiet) {
            this.powerworks$batteryData = AutomobilityBridge.readRawBattery(input);
            this.powerworks$resetRecovery();
        } else {
            this.powerworks$setRawBatteryData(AutomobilityBridge.readRawBattery(input));
        }
        this.powerworks$readingBattery = false;
        if (!quiet
                && this.powerworks$electric()
                && this.powerworks$batteryData == null
                && !this.powerworks$self().level().isClientSide()) {
            this.powerworks$setBatteryData(AutomobilityBridge.newEmptyBattery());
        }
        this.powerworks$engineDropped = false;
        // Saved boost state is cleared and non-finite speeds from the save become zero, so an
        // electric vehicle never resumes with boost or NaN speed.
        if (this.powerworks$electric()) {
            this.powerworks$clearBoost();
            if (!Float.isFinite(this.engineSpeed)) {
                this.engineSpeed = 0.0F;
            }
            if (!Float.isFinite(this.hSpeed)) {
                this.hSpeed = 0.0F;
            }
        }
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void powerworks$writeBattery(ValueOutput output, CallbackInfo ci) {
        // The raw battery is written for every engine type; the drive and regeneration fields only
        // for electric engines.
        AutomobilityBridge.writeRawBattery(output, this.powerworks$batteryData);
        if (this.powerworks$electric()) {
            output.putLong("LastDriveConsumed", this.powerworks$lastDriveConsumed);
            output.putLong("LastDriveTick", this.powerworks$lastDriveTick);
            output.putString("LastDriveStatus", this.powerworks$driveStatus);
            output.putLong("LastRegenerated", this.powerworks$getLastRegenerated());
            output.putString("LastRegenerationStatus", this.powerworks$getRegenerationStatus());
        }
    }

    @Inject(method = "asPrefabItem", at = @At("RETURN"))
    private void powerworks$prefabSnapshot(CallbackInfoReturnable<ItemStack> cir) {
        // The prefab item created from this vehicle carries the same raw battery tag.
        AutomobilityBridge.rawBatteryToStack(cir.getReturnValue(), this.powerworks$batteryData);
    }

    /**
     * Idempotent: after one success it returns true without spawning again. An engine without a
     * key or with an empty value cannot be dropped. The stack carries the battery, or a new empty
     * one when there is none. If spawning fails, false is returned and the battery stays on the
     * entity. On success the battery is cleared through the owner path.
     */
    @Unique
    private boolean powerworks$prepareEngineDrop(Vec3 pos) {
        if (this.powerworks$engineDropped) {
            return true;
        }
        final var self = this.powerworks$self();
        final var key = this.powerworks$engine().unwrapKey().orElse(null);
        if (key == null || this.powerworks$engine().value().isEmpty()) {
            return false;
        }
        final var stack = ((AutomobileEngineItem) AutomobilityItems.AUTOMOBILE_ENGINE.require()).createStack(key);
        final var data = this.powerworks$batteryData == null
                ? AutomobilityBridge.newEmptyBattery()
                : this.powerworks$batteryData;
        AutomobilityBridge.rawBatteryToStack(stack, data);
        if (!self.level().addFreshEntity(
                new ItemEntity(self.level(), pos.x, pos.y, pos.z, stack))) {
            return false;
        }
        this.powerworks$engineDropped = true;
        this.powerworks$setBatteryData(null);
        return true;
    }

    /**
     * A blocked vehicle is never destroyed. A non-electric vehicle without a battery keeps native
     * behaviour. Otherwise destruction is cancelled on the client, for an already removed entity,
     * or when a drop was asked for and the engine drop failed, which keeps the battery from being
     * lost. The drop spawns 0.3 blocks above the vehicle.
     */
    @Inject(method = "destroyAutomobile", at = @At("HEAD"), cancellable = true)
    private void powerworks$destroyOnce(
            boolean drop,
            Entity.RemovalReason reason,
            CallbackInfo ci) {
        if (VehicleGarageGate.blocked(this.powerworks$self())) {
            ci.cancel();
            return;
        }
        if (!this.powerworks$electric() && this.powerworks$batteryData == null) {
            return;
        }
        final var self = this.powerworks$self();
        if (self.isRemoved()
                || self.level().isClientSide()
                || (drop && !this.powerworks$prepareEngineDrop(self.position().add(0.0, 0.3, 0.0)))) {
            ci.cancel();
        }
    }

    /**
     * Same rule for dropParts: a vehicle with an electric engine or a battery drops parts only on
     * the server and only after the battery-carrying engine has been spawned.
     */
    @Inject(method = "dropParts", at = @At("HEAD"), cancellable = true)
    private void powerworks$dropTransaction(Vec3 pos, CallbackInfo ci) {
        if (VehicleGarageGate.blocked(this.powerworks$self())) {
            ci.cancel();
            return;
        }
        if ((this.powerworks$electric() || this.powerworks$batteryData != null)
                && (this.powerworks$self().level().isClientSide()
                        || !this.powerworks$prepareEngineDrop(pos))) {
            ci.cancel();
        }
    }

    /**
     * Cancels the native engine-drop step of dropParts whenever the battery-carrying stack
     * replaces it, so the engine is never duplicated.
     */
    @Inject(method = "lambda$dropParts$1", at = @At("HEAD"), cancellable = true)
    private void powerworks$skipOriginalEngineDrop(
            Vec3 pos,
            ResourceKey<AutomobileEngine> key,
            CallbackInfo ci) {
        if (this.powerworks$electric() || this.powerworks$engineDropped) {
            ci.cancel();
        }
    }

    @Unique
    private void powerworks$clearBoost() {
        this.boostSpeed = 0.0F;
        this.lastBoostSpeed = 0.0F;
        this.boostTimer = 0;
        this.boostPower = 0.0F;
        this.turboCharge = 0;
    }

    /**
     * Counts as driven when the first passenger drives, or when a front attachment supplies
     * alternative inputs for that passenger.
     */
    @Unique
    private boolean powerworks$hasDriver() {
        final var self = this.powerworks$self();
        if (self.isDriving(self.getFirstPassenger())) {
            return true;
        }
        final var attachment = self.getFrontAttachment();
        return attachment != null
                && attachment.isProvidingAlternativeInputs(self, self.getFirstPassenger());
    }

    /**
     * Decides each electric movement tick before the native code runs. It checks the garage gate
     * and operate permission, then picks the drive direction and whether the driver is braking.
     * The server pays through TractionDrive and the client predicts from the synced energy. The
     * input is rewritten so native code only accelerates in a paid direction, and regeneration is
     * started for the tick.
     */
    @Inject(method = "movementTick", at = @At("HEAD"), cancellable = true)
    private void powerworks$payForTraction(CallbackInfo ci) {
        final var self = this.powerworks$self();
        // A garage block freezes movement entirely and records why.
        if (VehicleGarageGate.blocked(self)) {
            this.powerworks$resetRecovery();
            this.powerworks$lastDriveConsumed = 0L;
            this.powerworks$paidDirection = 0;
            this.powerworks$driveStatus = "garage_fenced";
            ci.cancel();
            return;
        }
        final var ownership = (VehicleNetworkAccess) self;
        // Drivers without operate permission on an owned vehicle are dismounted and the tick is
        // cancelled.
        if (ownership.powerworks$requiresVehicleOwnership()
                && self.level() instanceof ServerLevel server
                && self.getControllingPassenger() instanceof ServerPlayer driver
                && !VehicleAccessService.permits(server, ownership, driver.getUUID(), NetworkPermission.OPERATE)) {
            this.powerworks$resetRecovery();
            this.powerworks$lastDriveConsumed = 0L;
            this.powerworks$driveStatus = "access_denied";
            driver.stopRiding();
            ci.cancel();
            return;
        }
        if (!this.powerworks$electric()) {
            this.powerworks$resetReverseBrake();
            return;
        }

        final var tick = self.level().getGameTime();
        // A second movementTick in the same game tick is cancelled, so energy is charged at most
        // once per tick.
        if (self.isRemoved() || this.powerworks$lastDriveTick == tick) {
            ci.cancel();
            return;
        }
        if (this.powerworks$movementResource != null) {
            throw new IllegalStateException("Unresolved vehicle movement");
        }
        // The activity is closed by the return hook; every return after this point lets the native
        // method run to reach it.
        this.powerworks$movementResource =
                VehicleGarageGate.begin(self, GarageQuiescenceIndex.Kind.OWNER_MUTATION);
        this.powerworks$lastDriveTick = tick;
        this.powerworks$lastDriveConsumed = 0L;
        this.powerworks$paidDirection = 0;
        this.powerworks$clearBoost();
        if (!Float.isFinite(this.engineSpeed)) {
            this.engineSpeed = 0.0F;
        }

        // The raw input is rewritten for the native movement code and restored when it returns.
        final var input = self.input;
        this.powerworks$requestedForward = input.accelerating;
        this.powerworks$requestedBackward = input.braking;
        this.powerworks$momentum = MomentumDriveBridge.state(self);
        // With the shared reverse guard its sampled intent supplies the brake pedal and the
        // release wait; otherwise the raw brake or momentum brake and the local latch are used.
        final var sharedReverseGuard = ReverseDriveBridge.available();
        final int reverseIntent = sharedReverseGuard
                ? ReverseDriveBridge.sample(self, this.powerworks$momentum.brakeHeld())
                : 0;
        input.braking = sharedReverseGuard
                ? ReverseBrakeGuardBinding.rawBrakePedalHeld(reverseIntent)
                : input.braking || this.powerworks$momentum.brakeHeld();
        final var requestedBackward = input.braking;
        this.powerworks$movementActive = true;
        final var driver = this.powerworks$hasDriver();
        final var driverId = driver && self.getFirstPassenger() != null
                ? self.getFirstPassenger().getUUID()
                : null;
        // The latch is reset when there is no driver, a tick was skipped or the driver changed, so
        // a held brake from another context cannot count as reverse intent.
        if (!driver
                || this.powerworks$reverseSampleTick != tick - 1L
                || !Objects.equals(driverId, this.powerworks$reverseDriver)) {
            this.powerworks$reverseBrake = ReverseBrakeLatch.READY;
        }
        this.powerworks$reverseDriver = driverId;
        this.powerworks$reverseSampleTick = tick;
        this.powerworks$reverseBrake = driver && !sharedReverseGuard
                ? this.powerworks$reverseBrake.tick(
                        input.accelerating, input.braking, Math.max(this.engineSpeed, this.hSpeed))
                : ReverseBrakeLatch.READY;
        final var waitingForRelease = sharedReverseGuard
                ? ReverseBrakeGuardBinding.waitingForRelease(reverseIntent)
                : this.powerworks$reverseBrake.waitingForRelease();
        // Both pedals or neither give 0; for example accelerate alone gives 1.
        final var direction = input.accelerating == input.braking ? 0 : (input.accelerating ? 1 : -1);
        // Braking means a driver opposing the current motion, holding the handbrake or pressing
        // both pedals. For example, direction 1 at engine speed -0.2 brakes, and reverse while the
        // latch still waits for a brake release also brakes.
        final var braking = driver
                && (this.powerworks$momentum.handbrakeHeld()
                        || (input.accelerating && input.braking)
                        || (direction > 0 && this.engineSpeed < 0.0F)
                        || (direction < 0 && (this.engineSpeed > 0.0F || waitingForRelease)));
        final var traction = driver
                && direction != 0
                && !braking
                && AutomobilityBridge.permitsTraction(self);
        var powered = false;
        // Only the server charges energy; the client predicts powered traction when at least 8 is
        // synced.
        if (!self.level().isClientSide()) {
            final var before = this.powerworks$getBattery();
            if (before != null) {
                final var result = TractionDrive.tick(before, traction);
                powered = result.powered();
                this.powerworks$lastDriveConsumed = result.consumed();
                if (result.consumed() != 0L) {
                    this.powerworks$commitBattery(result.after());
                }
            }
            this.powerworks$publishBattery();
        } else {
            powered = traction && this.powerworks$getSyncedEnergy() >= 8L;
        }

        if (braking) {
            // Braking input opposes the current engine speed: at 0.3 only braking is pressed, at
            // -0.3 only accelerating, and at 0 neither.
            input.accelerating = this.engineSpeed < 0.0F;
            input.braking = this.engineSpeed > 0.0F;
            this.powerworks$driveStatus = "braking";
        } else {
            // Input is passed on only in a direction that was paid for, so unpowered requests
            // reach native code as no input.
            this.powerworks$paidDirection = powered ? direction : 0;
            input.accelerating = powered && direction > 0;
            input.braking = powered && direction < 0;
            this.powerworks$driveStatus = !driver
                    ? "no_driver"
                    : this.powerworks$getSyncedEnergy() < 0L
                            ? "invalid_battery"
                            : traction && !powered
                                    ? "insufficient_energy"
                                    : powered
                                            ? direction > 0 ? "driving_forward" : "driving_reverse"
                                            : this.engineSpeed == 0.0F ? "idle" : "coasting";
        }
        // Regeneration mode is BRAKE while braking and COAST when neither pedal was requested,
        // where the backward request includes a held momentum brake; otherwise none.
        if (!self.level().isClientSide()) {
            final var passenger = self.getControllingPassenger();
            final var mode = braking
                    ? RegenerativeBraking.Mode.BRAKE
                    : !this.powerworks$requestedForward && !requestedBackward
                            ? RegenerativeBraking.Mode.COAST : null;
            this.powerworks$regeneration().begin(tick,
                    driver && passenger != null ? passenger.getUUID() : null, this.engineSpeed,
                    this.powerworks$unsafeRecovery() || ChargingCables.isConnected(self),
                    mode, passenger instanceof ServerPlayer);
        }
    }

    /**
     * Any listed condition makes motion unfit for energy recovery: airborne, colliding, drifting,
     * off-road, in water, unsafe momentum state, or horizontal added velocity with squared size
     * above 1.0E-8.
     */
    @Unique
    private boolean powerworks$unsafeRecovery() {
        final var self = this.powerworks$self();
        return self.isRemoved()
                || !self.automobileOnGround()
                || self.horizontalCollision
                || MomentumDriveBridge.state(self).unsafeForRecovery()
                || this.touchingWall
                || this.hadVehicleCollision > 0
                || this.drifting
                || this.offRoad
                || self.isInWater()
                || this.addedVelocity.x * this.addedVelocity.x
                        + this.addedVelocity.z * this.addedVelocity.z > 1.0E-8;
    }

    @Inject(method = "postMovementTick", at = @At("HEAD"))
    private void powerworks$retainCollisionBeforeClearing(CallbackInfo ci) {
        // Blocks regeneration for the tick when an unsafe condition holds at the start of
        // postMovementTick.
        if (this.powerworks$electric()
                && !this.powerworks$self().level().isClientSide()
                && this.powerworks$unsafeRecovery()) {
            this.powerworks$regeneration().block();
        }
    }

    /**
     * Each of the four updateEngineSpeed calls in movementTick is hooked by ordinal, and require =
     * 1 makes loading fail if a call is absent. This one and ordinal 1 report speed loss as
     * braking, ordinal 2 as coasting, and ordinal 3 as steering.
     */
    @ModifyArg(
            method = "movementTick",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/foundationgames/automobility/entity/AutomobileEntity;updateEngineSpeed(F)V",
                    ordinal = 0),
            index = 0,
            require = 1)
    private float powerworks$observeReverseBraking(float candidate) {
        return this.powerworks$observeRecoveryLoss(candidate, RegenerativeBraking.Mode.BRAKE);
    }

    @ModifyArg(
            method = "movementTick",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/foundationgames/automobility/entity/AutomobileEntity;updateEngineSpeed(F)V",
                    ordinal = 1),
            index = 0,
            require = 1)
    private float powerworks$observeForwardBraking(float candidate) {
        // Unpaid forward motion during movement decays by the momentum brake rate. When momentum
        // is enabled that rate replaces the native value; otherwise the slower of the two decays
        // wins. For example, at engine speed 0.5 with decay 0.1 the braking value is 0.4; a native
        // 0.3 becomes 0.4, and a native 0.45 stays 0.45 when momentum is disabled.
        if (this.powerworks$electric()
                && this.powerworks$movementActive
                && this.engineSpeed > 0.0F
                && this.powerworks$paidDirection == 0) {
            final var braking = Math.max(0.0F, this.engineSpeed - this.powerworks$momentum.brakeDecay());
            candidate = this.powerworks$momentum.enabled()
                    ? braking
                    : Math.max(candidate, braking);
        }
        return this.powerworks$observeRecoveryLoss(candidate, RegenerativeBraking.Mode.BRAKE);
    }

    @ModifyArg(
            method = "movementTick",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/foundationgames/automobility/entity/AutomobileEntity;updateEngineSpeed(F)V",
                    ordinal = 2),
            index = 0,
            require = 1)
    private float powerworks$observeLiftOff(float candidate) {
        return this.powerworks$observeRecoveryLoss(candidate, RegenerativeBraking.Mode.COAST);
    }

    @ModifyArg(
            method = "movementTick",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/foundationgames/automobility/entity/AutomobileEntity;updateEngineSpeed(F)V",
                    ordinal = 3),
            index = 0,
            require = 1)
    private float powerworks$observeOrdinarySteering(float candidate) {
        if (this.powerworks$electric() && !this.powerworks$self().level().isClientSide()) {
            this.powerworks$regeneration().observeSteering(this.engineSpeed, candidate);
        }
        return candidate;
    }

    /**
     * Records the drop from engineSpeed to the candidate for regeneration on the server, and
     * returns the candidate unchanged.
     */
    @Unique
    private float powerworks$observeRecoveryLoss(float candidate, RegenerativeBraking.Mode mode) {
        if (this.powerworks$electric() && !this.powerworks$self().level().isClientSide()) {
            this.powerworks$regeneration().observeLoss(this.engineSpeed, candidate, mode);
        }
        return candidate;
    }

    @Inject(method = "setSpeed", at = @At("HEAD"))
    private void powerworks$externalSpeedInvalidatesRecovery(
            float horizontal,
            float vertical,
            CallbackInfo ci) {
        // A speed set from outside invalidates recovery, since the speed change was not braking.
        if (this.powerworks$electric() && !this.powerworks$self().level().isClientSide()) {
            this.powerworks$resetRecovery();
        }
    }

    @Inject(method = "movementTick", at = @At("RETURN"))
    private void powerworks$restoreRequestedInput(CallbackInfo ci) {
        // Does nothing when the head returned before opening movement, so input is never
        // overwritten with stale values.
        if (!this.powerworks$movementActive) {
            return;
        }

        final var self = this.powerworks$self();
        self.input.accelerating = this.powerworks$requestedForward;
        self.input.braking = this.powerworks$requestedBackward;
        this.powerworks$movementActive = false;
        this.powerworks$paidDirection = 0;
        if (this.powerworks$movementResource != null) {
            this.powerworks$movementResource.close();
            this.powerworks$movementResource = null;
        }
    }

    /**
     * Replaces the native updateEngineSpeed for electric vehicles. Any server-side speed change
     * outside movementTick resets recovery, and a non-authoritative client copy is left unchanged.
     * For example, with paid direction 1 a candidate of -0.1 gives 0. Unpaid, from 0.4 a candidate
     * of 0.6 stays 0.4 and 0.2 gives 0.2, and from -0.3 a candidate of 0.1 gives 0. A non-finite
     * candidate keeps the previous speed.
     */
    @Inject(method = "updateEngineSpeed", at = @At("HEAD"), cancellable = true)
    private void powerworks$boundUnpaidTraction(float speed, CallbackInfo ci) {
        if (VehicleGarageGate.blocked(this.powerworks$self())) {
            ci.cancel();
            return;
        }
        if (!this.powerworks$electric()) {
            return;
        }

        final var self = this.powerworks$self();
        if (!self.level().isClientSide() && !this.powerworks$movementActive) {
            this.powerworks$resetRecovery();
        }
        if (self.level().isClientSide() && !self.isLocalInstanceAuthoritative()) {
            ci.cancel();
            return;
        }

        // Without paid traction the engine speed may only move towards zero.
        final var previous = Float.isFinite(this.engineSpeed) ? this.engineSpeed : 0.0F;
        final var candidate = Float.isFinite(speed) ? speed : previous;
        if (this.powerworks$movementActive && this.powerworks$paidDirection > 0) {
            this.engineSpeed = Math.max(0.0F, candidate);
        } else if (this.powerworks$movementActive && this.powerworks$paidDirection < 0) {
            this.engineSpeed = Math.min(0.0F, candidate);
        } else {
            this.engineSpeed = previous >= 0.0F
                    ? Math.clamp(candidate, 0.0F, previous)
                    : Math.clamp(candidate, previous, 0.0F);
        }
        ci.cancel();
    }

    /**
     * Replaces the single 0.025F constant in movementTick with the momentum coast decay for
     * electric vehicles; allow = 1 fails loading if the constant appears more than once.
     */
    @ModifyConstant(
            method = "movementTick",
            constant = @Constant(floatValue = 0.025F),
            require = 1,
            allow = 1)
    private float powerworks$gentlerLiftOff(float original) {
        return this.powerworks$electric() ? this.powerworks$momentum.coastDecay() : original;
    }

    /**
     * Electric vehicles never gain boost speed; the boost state is cleared each time native code
     * tries.
     */
    @Inject(method = "updateBoostSpeed", at = @At("HEAD"), cancellable = true)
    private void powerworks$denyBoostSpeed(float speed, CallbackInfo ci) {
        if (this.powerworks$electric()) {
            this.powerworks$clearBoost();
            ci.cancel();
        }
    }

    @Inject(method = "burnoutTick", at = @At("HEAD"), cancellable = true)
    private void powerworks$brakingIsNotBurnout(CallbackInfo ci) {
        if (this.powerworks$electric()) {
            this.burningOut = false;
            this.powerworks$clearBoost();
            ci.cancel();
        }
    }

    @Inject(method = "boost", at = @At("HEAD"), cancellable = true)
    private void powerworks$denyBoost(float power, int time, CallbackInfo ci) {
        if (this.powerworks$electric()) {
            this.powerworks$clearBoost();
            ci.cancel();
        }
    }

    /**
     * For electric vehicles, reports whether the engine is running instead of using the native
     * answer. A blocked vehicle or one without traction permission never runs. With the ignition
     * lifecycle present, traction permission decides. On the server the engine runs only if this
     * tick's movement drew energy.
     */
    @Inject(method = "engineRunning", at = @At("HEAD"), cancellable = true)
    private void powerworks$electricEngineRunning(CallbackInfoReturnable<Boolean> cir) {
        if (VehicleGarageGate.blocked(this.powerworks$self())) {
            cir.setReturnValue(false);
            return;
        }
        if (!this.powerworks$electric()) {
            return;
        }

        final var self = this.powerworks$self();
        if (!AutomobilityBridge.permitsTraction(self)) {
            cir.setReturnValue(false);
            return;
        }
        if (AutomobilityBridge.hasIgnitionLifecycle()) {
            cir.setReturnValue(AutomobilityBridge.permitsTraction(self));
            return;
        }
        if (!self.level().isClientSide()) {
            cir.setReturnValue(this.powerworks$lastDriveTick == self.level().getGameTime()
                    && this.powerworks$lastDriveConsumed > 0L);
            return;
        }

        // The client repeats the movementTick direction rules: forward needs accelerate without
        // backward input at non-negative speed, and reverse needs backward input without
        // accelerate at non-positive speed and no pending brake release. Either also needs a
        // driver and at least 8 synced energy.
        final var momentum = MomentumDriveBridge.state(self);
        final var sharedReverseGuard = ReverseDriveBridge.available();
        final int reverseIntent = sharedReverseGuard ? ReverseDriveBridge.sample(self, momentum.brakeHeld()) : 0;
        final var backward = sharedReverseGuard
                ? ReverseBrakeGuardBinding.rawBrakePedalHeld(reverseIntent)
                : self.input.braking || momentum.brakeHeld();
        final var waitingForRelease = sharedReverseGuard
                ? ReverseBrakeGuardBinding.waitingForRelease(reverseIntent)
                : this.powerworks$reverseBrake.waitingForRelease();
        final var handbrake = momentum.handbrakeHeld();
        final var forward = !handbrake && self.input.accelerating
                && !backward && this.engineSpeed >= 0.0F;
        final var reverse = !handbrake && backward && !self.input.accelerating
                && this.engineSpeed <= 0.0F && !waitingForRelease;
        cir.setReturnValue(this.powerworks$hasDriver()
                && (forward || reverse)
                && this.powerworks$getSyncedEnergy() >= 8L);
    }
}
