/*
 * Decides whether a vehicle may start a server-side operation by combining queries installed once
 * through bind with a per-server GarageQuiescenceIndex of activities already under way. Until bind
 * runs, every query answers false, so all checks pass. Callers either ask blocked or requireOpen,
 * or call begin, which checks first and then registers an activity in the server's index. Index
 * access is confined to the server thread, and each check calls index partly to enforce that.
 */
package com.cynovio.powerworks.vehicle;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Server-side gate that vehicle operations consult before they begin. */
public final class VehicleGarageGate {
	private static Query persistent = (server, vehicle) -> false;
	private static Query loading = (server, vehicle) -> false;
	private static EntityQuery actualBlocked = vehicle -> false;
	private static EntityQuery actualLoading = vehicle -> false;
	/**
	 * A second bind throws, so the installed queries cannot be replaced later.
	 */
	private static boolean bound;
	/**
	 * Weak keys let an index be dropped once its server is no longer reachable. The map is
	 * unsynchronized, and index guards it by requiring the server thread.
	 */
	private static final Map<MinecraftServer, GarageQuiescenceIndex<UUID>> INDEX = new WeakHashMap<>();

	private VehicleGarageGate() {
	}

	public static void bind(Query blocked, Query quietLoading,
			EntityQuery blockedObject, EntityQuery loadingObject) {
		if (bound)
			throw new IllegalStateException("Garage gate binds once");
		persistent = Objects.requireNonNull(blocked);
		loading = Objects.requireNonNull(quietLoading);
		bound = true;
		actualBlocked = Objects.requireNonNull(blockedObject);
		actualLoading = Objects.requireNonNull(loadingObject);
	}

	@FunctionalInterface
	public interface Query {
		boolean test(MinecraftServer server, UUID vehicle);
	}

	@FunctionalInterface
	public interface EntityQuery {
		boolean test(Entity vehicle);
	}

	public static GarageQuiescenceIndex<UUID> index(MinecraftServer server) {
		if (!server.isSameThread())
			throw new IllegalStateException("Garage gate requires server thread");
		return INDEX.computeIfAbsent(server, ignored -> new GarageQuiescenceIndex<>());
	}

	public static boolean persistentBlocked(ServerLevel level, UUID vehicle) {
		// This call is made for its thread check and lazy index creation. The id-based queries are
		// used here, not the entity-based ones.
		index(level.getServer());
		return persistent.test(level.getServer(), vehicle)
				|| loading.test(level.getServer(), vehicle);
	}

	/** Off a server level this reports not loading. */
	public static boolean quietLoading(Entity vehicle) {
		if (!(vehicle.level() instanceof ServerLevel level))
			return false;
		index(level.getServer());
		return actualLoading.test(vehicle);
	}

	/** Preflight entry that fails open until Powerworks binds durable fences. */
	public static boolean persistentBlocked(Entity vehicle) {
		if (!(vehicle.level() instanceof ServerLevel level))
			return false;
		index(level.getServer());
		return actualBlocked.test(vehicle) || actualLoading.test(vehicle);
	}

	public static boolean blocked(Entity vehicle) {
		// Off a server level a vehicle is never blocked. On one, the bound queries or an owner
		// hold recorded in the index block it.
		return vehicle.level() instanceof ServerLevel level
				&& (persistentBlocked(vehicle) || index(level.getServer()).ownerHeld(vehicle.getUUID()));
	}

	public static void requireOpen(Entity vehicle) {
		if (blocked(vehicle))
			throw new IllegalStateException("Vehicle has persistent Garage fence");
	}

	public static GarageQuiescenceIndex<UUID>.Activity begin(Entity vehicle,
			GarageQuiescenceIndex.Kind kind) {
		requireOpen(vehicle);
		// Because blocked is false off a server level, this path returns null there instead of
		// throwing.
		return vehicle.level() instanceof ServerLevel level
				? index(level.getServer()).begin(vehicle.getUUID(), kind)
				: null;
	}

	/** Entry for vehicles known only by id. */
	public static GarageQuiescenceIndex<UUID>.Activity begin(ServerLevel level, UUID vehicle,
			GarageQuiescenceIndex.Kind kind) {
		// Only the bound id queries are consulted before the index begins the activity, and no
		// owner-hold check is made here.
		if (persistentBlocked(level, vehicle))
			throw new IllegalStateException("Vehicle has persistent Garage fence");
		return index(level.getServer()).begin(vehicle, kind);
	}
}
