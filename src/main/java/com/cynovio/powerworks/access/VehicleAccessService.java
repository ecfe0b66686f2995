/*
 * Decides vehicle access against the level's NetworkSavedData, always checking the thread first
 * with requireThread. permits answers whether a player may act on a vehicle. placement chooses the
 * access data a vehicle carries when a player deploys it, and throws SecurityException instead of
 * returning a refusal.
 */
package com.cynovio.powerworks.access;

import com.cynovio.powerworks.compat.automobility.VehicleNetworkAccess;
import com.cynovio.powerworks.vehicle.VehicleGarageGate;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class VehicleAccessService {
    private VehicleAccessService() {}

    public static boolean permits(ServerLevel level, VehicleNetworkAccess vehicle, UUID player, NetworkPermission permission) {
        // A blocked entity vehicle is refused before any network state is touched. Vehicles that
        // are not entities skip this check.
        if (vehicle instanceof Entity entity && VehicleGarageGate.blocked(entity)) return false;
        NetworkSavedData.requireThread(level);
        NetworkSavedData data = NetworkSavedData.get(level);
        NetworkBinding binding = vehicle.powerworks$getVehicleAccess().binding();
        // Denies when the authority is unavailable, the tag has no valid binding, or its network
        // is not authorized. The registry's permission check runs only after all of these pass.
        return data.available() && binding != null && binding.authorizedNetwork(data.registry()) != null
                && data.registry().permits(binding.network(), player, permission);
    }

    /**
     * An unbound carrier is bound to the placer's home network; a bound one may
     * be redeployed only by a player with MANAGE permission on its network.
     */
    public static VehicleAccessData placement(ServerPlayer player, VehicleAccessData incoming) {
        ServerLevel level = player.level();
        NetworkSavedData.requireThread(level);
        NetworkSavedData data = NetworkSavedData.get(level);
        // Refuses placement outright rather than binding to anything while the authority is down.
        if (!data.available()) throw new SecurityException("Vehicle authority unavailable");
        if (incoming.canAdopt()) {
            // An absent tag binds to the placer's home network, with the placer recorded as owner.
            return VehicleAccessData.bound(new NetworkBinding(
                    data.homeNetwork(level, player.getUUID()).id(), player.getUUID()));
        }
        NetworkBinding binding = incoming.binding();
        // A present but malformed tag fails here just as a foreign one does. Only MANAGE on the
        // bound network allows redeployment.
        if (binding == null || binding.authorizedNetwork(data.registry()) == null
                || !data.registry().permits(binding.network(), player.getUUID(), NetworkPermission.MANAGE)) {
            throw new SecurityException("Only the owner may redeploy an owned vehicle");
        }
        // The incoming data is returned unchanged, so the recorded owner stays as it was.
        return incoming;
    }
}
