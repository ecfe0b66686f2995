// Stand-in for Automobility's GarageTransferAccess: which cars a running garage transfer fences or quietly loads.
package io.github.foundationgames.automobility.automobile.garage;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class GarageTransferAccess {
    private static final Map<MinecraftServer, Map<UUID, GarageTransaction>> ACTIVE = new WeakHashMap<>();

    private GarageTransferAccess() {
    }

    static GarageTransaction active(MinecraftServer server, UUID vehicle) {
        Map<UUID, GarageTransaction> map = ACTIVE.get(server);
        return map == null ? null : map.get(vehicle);
    }

    static GarageTransaction open(MinecraftServer server, GarageTransferParticipant.Request request,
            AutomobileEntity car) {
        Map<UUID, GarageTransaction> map = ACTIVE.computeIfAbsent(server, ignored -> new HashMap<>());
        if (map.containsKey(request.vehicle())) throw new IllegalStateException("Car is already in a garage transfer");
        GarageTransaction transaction = new GarageTransaction(server, request, car);
        map.put(request.vehicle(), transaction);
        return transaction;
    }

    static void close(GarageTransaction transaction) {
        Map<UUID, GarageTransaction> map = ACTIVE.get(transaction.server);
        if (map != null) map.remove(transaction.request.vehicle(), transaction);
    }

    public static boolean blocked(MinecraftServer server, UUID vehicle) {
        return active(server, vehicle) != null;
    }

    public static boolean quietLoading(MinecraftServer server, UUID vehicle) {
        GarageTransaction transaction = active(server, vehicle);
        return transaction != null && transaction.quietLoading;
    }

    public static boolean blocked(AutomobileEntity car) {
        return car.level() instanceof ServerLevel level && blocked(level.getServer(), car.getUUID());
    }

    public static boolean quietLoading(AutomobileEntity car) {
        return car.level() instanceof ServerLevel level && quietLoading(level.getServer(), car.getUUID());
    }
}
