/*
 * Packs a vehicle's Powerworks traction battery and access data into a versioned capsule tag, and
 * checks capsules. inspect filters a root tag down to the two known keys, returning UNSUPPORTED
 * for any other powerworks: key and INVALID_DATA for values that do not decode. capture builds
 * that same input from a live car. valid re-checks a stored capsule's exact shape against a
 * vehicle UUID, and battery and access read the fields back out.
 */
package com.cynovio.powerworks.compat.automobility.garage;

import com.cynovio.powerworks.access.VehicleAccessData;
import com.cynovio.powerworks.compat.automobility.AutomobilityBridge;
import com.cynovio.powerworks.compat.automobility.VehicleBatteryAccess;
import com.cynovio.powerworks.compat.automobility.VehicleNetworkAccess;

import io.github.foundationgames.automobility.automobile.garage.GarageTransferParticipant;
import io.github.foundationgames.automobility.entity.AutomobileEntity;

import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class GarageOwnerCapsule {
    public static final int VERSION = 1;
    private static final Set<String> KEYS = Set.of(
        "powerworks:traction_battery",
        "powerworks:vehicle_access"
    );
    private static final Set<String> ENVELOPE = Set.of("version", "vehicle", "raw");

    private GarageOwnerCapsule() {}

    public static GarageTransferParticipant.Inspection inspect(UUID vehicle, CompoundTag original) {
        CompoundTag raw = new CompoundTag();
        // Keys outside the powerworks: namespace are skipped. An unknown powerworks: key, such as
        // powerworks:other, rejects the whole tag rather than being dropped.
        for (String key : original.keySet()) {
            if (key.startsWith("powerworks:") && !KEYS.contains(key))
                return new GarageTransferParticipant.Inspection(
                        GarageTransferParticipant.Verdict.UNSUPPORTED, null);
            // Values are deep-copied, so later edits to the capsule never touch the original tag.
            if (KEYS.contains(key)) raw.put(key, original.get(key).copy());
        }
        if (!validRaw(raw))
            return new GarageTransferParticipant.Inspection(
                    GarageTransferParticipant.Verdict.INVALID_DATA, null);
        CompoundTag capsule = new CompoundTag();
        capsule.putInt("version", VERSION);
        capsule.putString("vehicle", vehicle.toString());
        capsule.put("raw", raw);
        return new GarageTransferParticipant.Inspection(
                GarageTransferParticipant.Verdict.READY, capsule);
    }

    public static CompoundTag capture(AutomobileEntity car) {
        CompoundTag raw = new CompoundTag();
        Tag battery = ((VehicleBatteryAccess) car).powerworks$getRawBatteryData();
        Tag access = ((VehicleNetworkAccess) car).powerworks$getVehicleAccess().rawCopy();
        if (battery != null) raw.put("powerworks:traction_battery", battery);
        if (access != null) raw.put("powerworks:vehicle_access", access);
        // Runs through inspect so a captured capsule passes the same checks; a failed inspection
        // carries a null capsule, which is then returned.
        return inspect(car.getUUID(), raw).capsule();
    }

    public static boolean valid(UUID vehicle, CompoundTag capsule) {
        // Requires exactly the three envelope keys, an int version equal to VERSION, a vehicle
        // string equal to this UUID, and a raw compound that passes validRaw. The instanceof
        // checks stop a wrong tag type from slipping through the getIntOr or getStringOr defaults.
        return capsule != null && capsule.keySet().equals(ENVELOPE)
                && capsule.get("version") instanceof IntTag
                && capsule.getIntOr("version", -1) == VERSION
                && capsule.get("vehicle") instanceof StringTag
                && vehicle.toString().equals(capsule.getStringOr("vehicle", ""))
                && capsule.get("raw") instanceof CompoundTag raw && validRaw(raw);
    }

    private static boolean validRaw(CompoundTag raw) {
        // Only the two known keys may appear. A present battery must decode, and present access
        // data must yield a non-null binding; an empty raw tag passes.
        if (!KEYS.containsAll(raw.keySet())) return false;
        Tag battery = raw.get("powerworks:traction_battery");
        Tag access = raw.get("powerworks:vehicle_access");
        return (battery == null || AutomobilityBridge.decodeRawBattery(battery) != null)
                && (access == null || VehicleAccessData.fromRaw(access).binding() != null);
    }

    public static Tag battery(CompoundTag capsule) {
        return raw(capsule).get("powerworks:traction_battery");
    }

    public static VehicleAccessData access(CompoundTag capsule) {
        return VehicleAccessData.fromRaw(raw(capsule).get("powerworks:vehicle_access"));
    }

    private static CompoundTag raw(CompoundTag capsule) {
        // Throws if raw is missing, and returns a copy so callers cannot alter the capsule through
        // it.
        return capsule.getCompound("raw").orElseThrow().copy();
    }
}
