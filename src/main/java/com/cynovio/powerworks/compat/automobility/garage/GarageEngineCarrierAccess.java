/*
 * Engine-swap counterpart of the carrier hooks: reads an engine id, then applies battery or
 * publish writes under a GarageEngineMutationPermit.
 */
package com.cynovio.powerworks.compat.automobility.garage;

import net.minecraft.nbt.Tag;

public interface GarageEngineCarrierAccess {
    String powerworks$engineGarageEngineId();

    void powerworks$engineGarageBattery(GarageEngineMutationPermit permit, Tag raw);

    void powerworks$engineGaragePublish(GarageEngineMutationPermit permit);
}
