/*
 * Declares the hooks a garage carrier exposes: reading its engine id, and battery, access and
 * publish writes that each take a GarageMutationPermit.
 */
package com.cynovio.powerworks.compat.automobility.garage;

import com.cynovio.powerworks.access.VehicleAccessData;

import net.minecraft.nbt.Tag;

public interface GarageCarrierAccess {
    String powerworks$garageEngineId();

    void powerworks$garageBattery(GarageMutationPermit permit, Tag raw);

    void powerworks$garageAccess(GarageMutationPermit permit, VehicleAccessData access);

    void powerworks$garagePublish(GarageMutationPermit permit);
}
