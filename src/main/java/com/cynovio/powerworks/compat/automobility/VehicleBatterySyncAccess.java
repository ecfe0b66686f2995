package com.cynovio.powerworks.compat.automobility;

import net.minecraft.network.syncher.EntityDataAccessor;

/** Mixin view exposing the traction-battery energy sync field. */
public interface VehicleBatterySyncAccess {
    /**
     * Long-typed to match the synced battery energy field.
     */
    EntityDataAccessor<Long> powerworks$batteryEnergyAccessor();
}
