/*
 * Adds a synced long to every AutomobileEntity for the stored battery energy, and hands its
 * accessor out through VehicleBatterySyncAccess so other code can read and set the value on server
 * and client.
 */
package com.cynovio.powerworks.mixin.automobility;

import com.cynovio.powerworks.compat.automobility.VehicleBatterySyncAccess;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "io.github.foundationgames.automobility.entity.AutomobileEntity",
        remap = false, priority = 1200)
public abstract class AutomobileBatteryDataMixin
        implements VehicleBatterySyncAccess {
    /**
     * Defined once in a static field against AutomobileEntity, so every instance shares the same
     * data slot id.
     */
    @Unique
    private static final EntityDataAccessor<Long> POWERWORKS_STORED_ENERGY =
            SynchedEntityData.defineId(AutomobileEntity.class,
                    EntityDataSerializers.LONG);

    @Override
    public EntityDataAccessor<Long> powerworks$batteryEnergyAccessor() {
        return POWERWORKS_STORED_ENERGY;
    }

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void powerworks$defineBatterySync(
            SynchedEntityData.Builder builder, CallbackInfo ci) {
        // Registered at TAIL of defineSynchedData with a starting value of -1 until something sets
        // it.
        builder.define(POWERWORKS_STORED_ENERGY, -1L);
    }
}
