/*
 * Keeps static maps from a player's UUID to the charger whose cable that player holds, and from a
 * vehicle's UUID to the charger it is plugged into, plus a garage activity per charger, opened by
 * claim. hold, claim and release update these maps. interact lets a player with an empty main hand
 * plug in a held cable or unplug a vehicle. endWorldTick revalidates the connected chargers in one
 * level, and clear closes every activity and empties all maps.
 */
package com.cynovio.powerworks.vehicle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Server-owned power cable assignments for held connectors and connected charging stations. */
public final class ChargingCables {
	private static final Map<UUID, VehicleChargerBlockEntity> HELD = new HashMap<>();
	private static final Map<UUID, VehicleChargerBlockEntity> CONNECTED = new HashMap<>();
	/**
	 * This map is keyed by reference identity; a new claim for the same charger closes the
	 * activity it replaces.
	 */
	private static final Map<VehicleChargerBlockEntity, GarageQuiescenceIndex<UUID>.Activity> GARAGE_LINKS = new IdentityHashMap<>();

	private ChargingCables() {
	}

	public static boolean isConnected(Entity vehicle) {
		return CONNECTED.containsKey(vehicle.getUUID());
	}

	static void hold(ServerPlayer player, VehicleChargerBlockEntity charger) {
		var previous = HELD.get(player.getUUID());
		// A player holds at most one cable, so taking another charger's cable first disconnects
		// the previous one.
		if (previous != null && previous != charger) previous.disconnectCable();
		HELD.put(player.getUUID(), charger);
	}

	static boolean claim(Entity vehicle, VehicleChargerBlockEntity charger) {
		if (VehicleGarageGate.blocked(vehicle)) return false;
		var previous = CONNECTED.get(vehicle.getUUID());
		// A vehicle plugged into another charger is refreshed there first, and if it is still
		// listed afterwards the claim fails rather than taking the vehicle over.
		if (previous != null && previous != charger) {
			previous.refreshCable();
			if (CONNECTED.containsKey(vehicle.getUUID())) return false;
		}
		var resource = VehicleGarageGate.begin(vehicle, GarageQuiescenceIndex.Kind.CABLE);
		var oldResource = GARAGE_LINKS.put(charger, resource);
		if (oldResource != null) oldResource.close();
		CONNECTED.put(vehicle.getUUID(), charger);
		return true;
	}

	static void release(VehicleChargerBlockEntity charger) {
		// Removal is by reference, so the charger leaves every held and connected entry at once.
		if (!(charger.getLevel() instanceof ServerLevel)) return;
		HELD.values().removeIf(value -> value == charger);
		CONNECTED.values().removeIf(value -> value == charger);
		var resource = GARAGE_LINKS.remove(charger);
		if (resource != null) resource.close();
	}

	static void releaseHolder(VehicleChargerBlockEntity charger) {
		HELD.values().removeIf(value -> value == charger);
	}

	public static InteractionResult interact(Player player, InteractionHand hand, Entity vehicle) {
		// Only a server-side player who is not a spectator and has an empty main hand acts here. A
		// held cable takes priority over unplugging, and unplugging needs sneaking within 6
		// blocks, since 36 is 6 squared.
		if (!(player instanceof ServerPlayer serverPlayer) || player.isSpectator() || hand != InteractionHand.MAIN_HAND
				|| !player.getMainHandItem().isEmpty())
			return InteractionResult.PASS;
		var held = HELD.get(player.getUUID());
		if (held != null) {
			held.connectCable(serverPlayer, vehicle);
			return InteractionResult.SUCCESS_SERVER;
		}
		var connected = CONNECTED.get(vehicle.getUUID());
		if (connected != null && player.isShiftKeyDown() && player.distanceToSqr(vehicle) <= 36.0D) {
			if (connected.disconnectCable(serverPlayer))
				VehicleChargerBlockEntity.message(player, "cable_returned");
			return InteractionResult.SUCCESS_SERVER;
		}
		return InteractionResult.PASS;
	}

	public static void endWorldTick(ServerLevel level) {
		// Iterating over a copy lets the connections change during validation, and each charger is
		// checked once even if it is listed for several vehicles.
		for (var charger : new HashSet<>(CONNECTED.values())) {
			if (charger.getLevel() == level) charger.validateCableAtEndTick();
		}
	}

	public static void clear() {
		HELD.clear();
		CONNECTED.clear();
		for (var resource : GARAGE_LINKS.values()) {
			if (resource != null) resource.close();
		}
		GARAGE_LINKS.clear();
	}
}
