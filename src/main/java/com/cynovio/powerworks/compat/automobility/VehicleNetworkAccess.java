/*
 * Lets vehicle entities that have this interface mixed in expose and replace their access data,
 * and report whether ownership is required.
 */
package com.cynovio.powerworks.compat.automobility;

import com.cynovio.powerworks.access.VehicleAccessData;

/** Mixin-implemented vehicle access data. */
public interface VehicleNetworkAccess {
    VehicleAccessData powerworks$getVehicleAccess();

    void powerworks$setVehicleAccess(VehicleAccessData access);

    boolean powerworks$requiresVehicleOwnership();
}
