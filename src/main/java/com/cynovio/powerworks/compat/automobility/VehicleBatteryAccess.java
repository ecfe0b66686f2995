package com.cynovio.powerworks.compat.automobility;

import com.cynovio.powerworks.vehicle.TractionBatteryState;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Mixin-implemented battery accessors with defaults for owners that are not vehicles. */
public interface VehicleBatteryAccess {
    @Nullable Tag powerworks$getRawBatteryData();
    void powerworks$setRawBatteryData(@Nullable Tag data);
    @Nullable CompoundTag powerworks$getBatteryData();
    void powerworks$setBatteryData(@Nullable CompoundTag data);
    /**
     * These defaults describe a non-vehicle owner: not electric and never parked, so cable
     * connection is always refused.
     */
    default boolean powerworks$isElectricVehicle() { return false; }

    /** Cables may be connected only while the vehicle is parked. */
    default boolean powerworks$canConnectCable() { return powerworks$isParked(); }

    default boolean powerworks$isParked() { return false; }
    /** Last synced battery energy, or {@code -1} when none is known. */
    default long powerworks$getSyncedEnergy() { return -1L; }
    /**
     * Zero means nothing was consumed, regenerated or credited.
     */
    default long powerworks$getLastDriveConsumed() { return 0L; }
    default long powerworks$getLastRegenerated() { return 0L; }
    default long powerworks$getRegenerationCreditMicros() { return 0L; }
    /**
     * Non-vehicles report this fixed status for both regeneration and drive.
     */
    default String powerworks$getRegenerationStatus() { return "not_a_vehicle"; }
    default void powerworks$invalidateRegeneration() { }
    default void powerworks$observeValidatedMovement(long tick, UUID driver, Vec3 before, Vec3 after) { }
    default String powerworks$getDriveStatus() { return "not_a_vehicle"; }
    default @Nullable TractionBatteryState powerworks$getBattery() {
        // May return null, because the stored data may be null.
        return AutomobilityBridge.decodeBattery(powerworks$getBatteryData());
    }
    default void powerworks$setBattery(@Nullable TractionBatteryState state) {
        // A null state clears the data; otherwise the new data is built from the raw tag, not the
        // compound view.
        powerworks$setBatteryData(state == null
                ? null : AutomobilityBridge.updateBatteryData(powerworks$getRawBatteryData(), state));
    }

    /** Installs a network debit to the battery. */
    default void powerworks$setBatteryForNetwork(TractionBatteryState expected, TractionBatteryState after) {
        // The three network defaults throw, so only owners that override them may take part in
        // deferred network debit, charge or publication.
        throw new IllegalStateException("This battery owner does not support deferred network debits");
    }

    /** Installs a network charge to the battery. */
    default void powerworks$receiveBatteryForNetwork(TractionBatteryState expected, TractionBatteryState after) {
        throw new IllegalStateException("This battery owner does not support deferred network charging");
    }

    /** Publishes the battery changed by network operations. */
    default void powerworks$publishNetworkBattery() {
        throw new IllegalStateException("This battery owner does not support deferred network publication");
    }
}
