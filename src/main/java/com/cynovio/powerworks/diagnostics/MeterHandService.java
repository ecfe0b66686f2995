/*
 * Server side of the Energy Meter hand sampling. register declares both payload types, routes
 * incoming requests to handle, and ties the shared budget to disconnects and server stop. handle
 * drops requests off the server thread, from a stale player/connection binding, from clients that
 * cannot receive the reply, or over budget; otherwise it replies with sample's result. sample runs
 * a fixed chain of checks: player state, held item, bounds, a ray over loaded chunks only that
 * must hit the requested block, current block entities, and VIEW permission. It answers
 * UNAVAILABLE or DENIED with no body, or READING with a snapshot that is rechecked after capture.
 */
package com.cynovio.powerworks.diagnostics;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.access.NetworkAccessService;
import com.cynovio.powerworks.access.NetworkPermission;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.diagnostics.MeterHandCache.State;
import com.cynovio.powerworks.vehicle.VehicleChargerAssembly;
import com.cynovio.powerworks.vehicle.VehicleChargerPartBlockEntity;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Samples only the actor's current, resident, non-spectator, non-container-screen hand. */
public final class MeterHandService {
	public static final double MAX_REACH = 8.0D;
	/**
	 * One budget shared by all players; it is emptied on SERVER_STOPPED so entries do not outlive
	 * a server instance.
	 */
	private static final MeterHandRequestBudget BUDGET = new MeterHandRequestBudget();
	private MeterHandService() {}

	public static void register() {
		PayloadTypeRegistry.serverboundPlay().register(MeterHandRequestPayload.TYPE,
			MeterHandRequestPayload.STREAM_CODEC);
		PayloadTypeRegistry.clientboundPlay().register(MeterHandSnapshotPayload.TYPE,
			MeterHandSnapshotPayload.STREAM_CODEC);
		ServerPlayNetworking.registerGlobalReceiver(MeterHandRequestPayload.TYPE, (request, context) ->
			handle(context.player(), request));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
			BUDGET.disconnect(handler.player.getUUID(), handler));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> BUDGET.clear());
	}
	public static void handle(ServerPlayer player, MeterHandRequestPayload request) {
		ServerLevel level = player.level();
		// Evaluate the live connection/player binding before spending a fixed window on an ID.
		if (!level.getServer().isSameThread() || player.connection == null
			|| player.connection.player != player
			|| level.getServer().getPlayerList().getPlayer(player.getUUID()) != player
			|| !ServerPlayNetworking.canSend(player, MeterHandSnapshotPayload.TYPE)
			|| !BUDGET.acquire(player.getUUID(), player.connection,
				Integer.toUnsignedLong(level.getServer().getTickCount()))) return;
		// Requests rejected above get no reply at all; only budget-accepted requests reach sample.
		var response = sample(player, request);
		ServerPlayNetworking.send(player, response);
	}
	public static MeterHandSnapshotPayload sample(ServerPlayer player, MeterHandRequestPayload request) {
		ServerLevel level = player.level();
		// Unlike handle, which silently drops off-thread calls, a direct caller of sample gets an
		// exception.
		if (!level.getServer().isSameThread())
			throw new IllegalStateException("Meter sample requires the server thread");
		// containerMenu differing from inventoryMenu means some other screen is open, so sampling
		// is refused while a container is shown.
		if (!player.isAlive() || player.isSpectator() || player.containerMenu != player.inventoryMenu
			|| !player.getItemInHand(request.hand()).is(Powerworks.ENERGY_METER) || !bounds(level, request.position()))
			return empty(level, request, State.UNAVAILABLE);
		// A zero, negative or non-finite reach, or a look vector too short to normalize, yields
		// UNAVAILABLE instead of a degenerate ray.
		double range = player.blockInteractionRange();
		Vec3 eye = player.getEyePosition();
		Vec3 direction = player.getLookAngle();
		if (!Double.isFinite(range) || range <= 0.0 || !finite(eye)
			|| !finite(direction) || direction.lengthSqr() < 1.0E-8)
			return empty(level, request, State.UNAVAILABLE);
		// Caps reach; a reported range of 10 becomes 8.
		range = Math.min(range, MAX_REACH);
		// Any block the ray touches outside bounds or in an unloaded chunk reads as air but sets
		// cold, so the result is discarded rather than trusted.
		var ray = new LoadedRay(level);
		var hit = ray.clip(new ClipContext(eye, eye.add(direction.normalize().scale(range)),
			ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
		// Besides the block match, the hit point must lie within reach; for range 8, a squared
		// distance up to 64 plus 1e-7 is accepted.
		if (ray.cold || hit.getType() != HitResult.Type.BLOCK || !hit.getBlockPos().equals(request.position())
			|| eye.distanceToSqr(hit.getLocation()) > range * range + 1.0E-7)
			return empty(level, request, State.UNAVAILABLE);
		BlockEntity original = loaded(level, request.position());
		if (!current(level, original)) return empty(level, request, State.UNAVAILABLE);
		// A charger part is resolved to its assembly's block entity, and that entity is sampled
		// instead.
		BlockEntity target = original instanceof VehicleChargerPartBlockEntity
			? VehicleChargerAssembly.resolve(level, request.position()) : original;
		if (!current(level, target)) return empty(level, request, State.UNAVAILABLE);
		// Only a power node target has its own permission check; other targets rely on the anchor
		// check alone.
		var source = target instanceof PowerNodeBlockEntity candidate ? candidate : null;
		if (source != null && !NetworkAccessService.permits(level, source, player.getUUID(), NetworkPermission.VIEW))
			return empty(level, request, State.DENIED);
		var anchor = MeterDiagnostics.anchor(level, target);
		if (!current(level, anchor)) return empty(level, request, State.UNAVAILABLE);
		if (!NetworkAccessService.permits(level, anchor, player.getUUID(), NetworkPermission.VIEW))
			return empty(level, request, State.DENIED);
		try {
			// After capture, the same entity instances must still be current, the anchor and
			// charger resolution must be unchanged, and both permissions must still hold, so a
			// reading is never sent for a world that changed during capture.
			var snapshot = MeterDiagnostics.capture(level, target, anchor);
			if (!current(level, original) || !current(level, target) || !current(level, anchor)
				|| MeterDiagnostics.anchor(level, target) != anchor
				|| (original instanceof VehicleChargerPartBlockEntity
					&& VehicleChargerAssembly.resolve(level, request.position()) != target))
				return empty(level, request, State.UNAVAILABLE);
			if (!NetworkAccessService.permits(level, anchor, player.getUUID(), NetworkPermission.VIEW)
				|| (source != null && !NetworkAccessService.permits(level, source, player.getUUID(),
					NetworkPermission.VIEW)))
				return empty(level, request, State.DENIED);
			return new MeterHandSnapshotPayload(request.request(),
				level.dimension().identifier().toString(), request.position(), State.READING, snapshot);
		} catch (IllegalArgumentException | IllegalStateException ignored) {
			return empty(level, request, State.UNAVAILABLE);
		}
	}
	private static MeterHandSnapshotPayload empty(ServerLevel level, MeterHandRequestPayload request,
		State state) {
		// The body is null here, which the snapshot constructor requires for every state except
		// READING.
		return new MeterHandSnapshotPayload(request.request(), level.dimension().identifier().toString(),
			request.position(), state, null);
	}
	private static boolean finite(Vec3 value) {
		return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
	}
	/**
	 * Y must lie in [minY, maxY] and the position inside the world border before any chunk lookup.
	 */
	private static boolean bounds(ServerLevel level, BlockPos position) {
		return position.getY() >= level.getMinY() && position.getY() <= level.getMaxY()
			&& level.getWorldBorder().isWithinBounds(position);
	}
	/**
	 * Uses getChunkNow with CHECK, so an unloaded chunk or a missing block entity returns null
	 * without loading or creating anything; x >> 4 gives the chunk index, e.g. x = -1 gives chunk
	 * -1.
	 */
	private static BlockEntity loaded(ServerLevel level, BlockPos position) {
		if (!bounds(level, position)) return null;
		var chunk = level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
		return chunk == null ? null
			: chunk.getBlockEntity(position, LevelChunk.EntityCreationType.CHECK);
	}
	/**
	 * True only if the entity is unremoved, in this level and in bounds, its loaded chunk still
	 * holds this exact instance, and the chunk's block state is identical to the entity's cached
	 * state.
	 */
	private static boolean current(ServerLevel level, BlockEntity entity) {
		if (entity == null || entity.getLevel() != level || entity.isRemoved()
			|| !bounds(level, entity.getBlockPos())) return false;
		var chunk = level.getChunkSource().getChunkNow(entity.getBlockPos().getX() >> 4,
			entity.getBlockPos().getZ() >> 4);
		return chunk != null && chunk.getBlockEntity(entity.getBlockPos(),
			LevelChunk.EntityCreationType.CHECK) == entity
			&& chunk.getBlockState(entity.getBlockPos()) == entity.getBlockState();
	}
	/**
	 * Block view for ray clipping that never loads chunks; out-of-bounds or unloaded positions
	 * read as air, empty fluid and no block entity, and set cold.
	 */
	private static final class LoadedRay implements BlockGetter {
		private final ServerLevel level;
		/**
		 * Stays true once set; each instance serves a single clip call in sample.
		 */
		private boolean cold;
		LoadedRay(ServerLevel level) { this.level = level; }
		private LevelChunk chunk(BlockPos position) {
			if (!bounds(level, position)) { cold = true; return null; }
			var chunk = level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
			if (chunk == null) cold = true;
			return chunk;
		}
		@Override public BlockState getBlockState(BlockPos position) {
			var chunk = chunk(position);
			return chunk == null ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()
				: chunk.getBlockState(position);
		}
		@Override public FluidState getFluidState(BlockPos position) {
			var chunk = chunk(position);
			return chunk == null ? net.minecraft.world.level.material.Fluids.EMPTY.defaultFluidState()
				: chunk.getFluidState(position);
		}
		@Override public BlockEntity getBlockEntity(BlockPos position) {
			var chunk = chunk(position);
			return chunk == null ? null
				: chunk.getBlockEntity(position, net.minecraft.world.level.chunk.LevelChunk.EntityCreationType.CHECK);
		}
		/**
		 * Height and minimum Y come from the real level, so the clip uses the same vertical limits
		 * as bounds.
		 */
		@Override public int getHeight() { return level.getHeight(); }
		@Override public int getMinY() { return level.getMinY(); }
	}
}
