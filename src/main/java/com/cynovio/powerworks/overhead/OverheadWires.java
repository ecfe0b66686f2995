/*
 * Static helpers for linking poles by using a wire coil item on them, for checking that a wire's
 * path is clear, and for building the list of live spans. State is held per level: a player's
 * first click stores a Selection and the second click connects the two poles, while a Clearance
 * cache per pole pair limits path checks to one every 20 ticks. Shift-clicking a pole removes all
 * of its links and refunds their coils. spans resets every pole's wire metrics and returns the
 * mutually linked, loaded, unobstructed spans in a fixed order. clear empties both maps.
 */
package com.cynovio.powerworks.overhead;

import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.distribution.OverheadWire;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class OverheadWires {
	/**
	 * A selection expires after 1200 ticks.
	 */
	private static final long SELECTION_TICKS = 1200;
	/**
	 * Weak keys let an unloaded level's entries be collected.
	 */
	private static final Map<ServerLevel, Map<UUID, Selection>> SELECTIONS = new WeakHashMap<>();
	private static final Map<ServerLevel, Map<Key, Clearance>> CLEARANCE = new WeakHashMap<>();

	private OverheadWires() {
	}

	public static void clear() {
		SELECTIONS.clear();
		CLEARANCE.clear();
	}

	public static OverheadWire.Point point(BlockPos pos) {
		return new OverheadWire.Point(pos.getX(), pos.getY(), pos.getZ());
	}

	/**
	 * Uses getChunkNow and CHECK, so it neither loads chunks nor creates block entities. Returns
	 * null unless the entity is live and its block is still a pole.
	 */
	public static HvPoleBlockEntity loadedPole(ServerLevel level, BlockPos pos) {
		LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
		if (chunk == null) {
			return null;
		}

		BlockEntity entity = chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
		return entity instanceof HvPoleBlockEntity pole && !pole.isRemoved()
				&& pole.getBlockState().getBlock() instanceof HvPoleBlock
						? pole
						: null;
	}

	private static void message(Player player, String key, Object... arguments) {
		player.sendOverlayMessage(Component.translatable("message.powerworks.hv_wire." + key, arguments));
	}

	public static void cancel(Player player) {
		if (!(player.level() instanceof ServerLevel level)) {
			return;
		}

		Map<UUID, Selection> selections = SELECTIONS.get(level);
		if (selections != null) {
			selections.remove(player.getUUID());
		}
		message(player, "cancelled");
	}

	public static InteractionResult use(UseOnContext context) {
		Player player = context.getPlayer();
		// Passes when the clicked block is not a pole, so other use handling can run. On the
		// client it reports success without acting.
		if (player == null || !(context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof HvPoleBlock)) {
			return InteractionResult.PASS;
		}
		if (!(context.getLevel() instanceof ServerLevel level)) {
			return InteractionResult.SUCCESS;
		}

		HvPoleBlockEntity target = loadedPole(level, context.getClickedPos());
		if (target == null) {
			message(player, "unloaded");
			return InteractionResult.SUCCESS;
		}
		if (player.isSpectator() || !player.getAbilities().mayBuild || !level.mayInteract(player, target.getBlockPos())) {
			message(player, "denied");
			return InteractionResult.SUCCESS;
		}

		Map<UUID, Selection> selections = SELECTIONS.computeIfAbsent(level, ignored -> new HashMap<>());
		long now = level.getGameTime();
		// Prunes selections older than 1200 ticks, selections from a later game time (time went
		// backwards), and selections of players who are offline.
		selections.entrySet().removeIf(entry -> now < entry.getValue().tick()
				|| now - entry.getValue().tick() > SELECTION_TICKS
				|| level.getServer().getPlayerList().getPlayer(entry.getKey()) == null);

		// A shift-click clears this player's selection and removes every link on the clicked pole.
		if (player.isShiftKeyDown()) {
			selections.remove(player.getUUID());
			int removedCoils = 0;
			boolean dormant = false;
			boolean denied = false;
			for (HvPoleBlockEntity.End end : target.wires()) {
				HvPoleBlockEntity other = loadedPole(level, end.pos());
				// If this pole is the higher end, the unloaded lower partner holds the paid coils,
				// so the link is left in place and reported as dormant.
				if (target.getBlockPos().asLong() > end.pos().asLong() && other == null) {
					dormant = true;
					continue;
				}
				// Only a loaded partner with a matching identity loses its reciprocal End.
				// Otherwise the target's End is removed alone.
				boolean paired = other != null && other.identity().equals(end.identity());
				if (paired && !level.mayInteract(player, other.getBlockPos())) {
					denied = true;
					continue;
				}

				HvPoleBlockEntity.End removed = target.removeLinkQuietly(end.pos(), end.identity());
				HvPoleBlockEntity.End reciprocal = paired
						? other.removeLinkQuietly(target.getBlockPos(), target.identity())
						: null;
				if (removed != null) {
					target.changed();
				}
				if (reciprocal != null) {
					other.changed();
					removedCoils += reciprocal.paidUnits();
					other.refund(reciprocal);
				}
				if (removed != null) {
					removedCoils += removed.paidUnits();
				}
				target.refund(removed);
			}

			// Reports denied before dormant, and dormant before removed. The count includes coils
			// from both ends.
			message(player, denied ? "denied" : dormant ? "dormant" : "removed", removedCoils);
			return InteractionResult.SUCCESS;
		}

		Selection selected = selections.get(player.getUUID());
		// The first click only records the source pole.
		if (selected == null) {
			selections.put(player.getUUID(),
					new Selection(target.getBlockPos().immutable(), target.identity(), now));
			message(player, "selected");
			return InteractionResult.SUCCESS;
		}

		HvPoleBlockEntity source = loadedPole(level, selected.pos());
		// The selected pole must still be loaded, keep the same identity and allow interaction, or
		// the selection is dropped.
		if (source == null || !source.identity().equals(selected.identity())
				|| !level.mayInteract(player, source.getBlockPos())) {
			selections.remove(player.getUUID());
			message(player, "missing_source");
			return InteractionResult.SUCCESS;
		}
		if (source == target) {
			message(player, "same_pole");
			return InteractionResult.SUCCESS;
		}
		if (!OverheadWire.validSpan(point(source.getBlockPos()), point(target.getBlockPos()))) {
			message(player, "too_far");
			return InteractionResult.SUCCESS;
		}
		if (source.hasLink(target.getBlockPos(), target.identity())
				|| target.hasLink(source.getBlockPos(), source.identity())) {
			message(player, "already_connected");
			return InteractionResult.SUCCESS;
		}
		if (!OverheadWire.hasConnectionCapacity(source.wires().size())
				|| !OverheadWire.hasConnectionCapacity(target.wires().size())) {
			message(player, "full");
			return InteractionResult.SUCCESS;
		}

		OverheadWire wire = new OverheadWire(point(source.getBlockPos()), point(target.getBlockPos()));
		// clearPath checks loading as well, but this check comes first so the player gets the
		// unloaded message rather than obstructed.
		if (!chunksLoaded(level, wire)) {
			message(player, "unloaded");
			return InteractionResult.SUCCESS;
		}
		if (!clearPath(level, wire)) {
			message(player, "obstructed");
			return InteractionResult.SUCCESS;
		}

		int cableUnits = wire.cableCost();
		// Players with instabuild pay nothing. Others need at least cableCost coils in hand.
		if (!player.getAbilities().instabuild && context.getItemInHand().getCount() < cableUnits) {
			message(player, "need_coils", cableUnits);
			return InteractionResult.SUCCESS;
		}

		// Nothing is stored for instabuild players, so breaking their wires refunds nothing.
		int storedCableUnits = player.getAbilities().instabuild ? 0 : cableUnits;
		// The pole with the lower position stores the paid cable for refunds.
		boolean sourceStoresCable = source.getBlockPos().asLong() < target.getBlockPos().asLong();
		// Capacity and duplicates were checked above, so a failure here is treated as an illegal
		// state.
		if (!source.addLink(target, sourceStoresCable ? storedCableUnits : 0)) {
			throw new IllegalStateException("Validated pole capacity changed");
		}
		if (!target.addLink(source, sourceStoresCable ? 0 : storedCableUnits)) {
			// Undoes the source link before throwing, so no one-sided link is left.
			source.removeLink(target.getBlockPos(), target.identity());
			throw new IllegalStateException("Validated reciprocal pole capacity changed");
		}

		if (storedCableUnits > 0) {
			// Coils are taken only after both links exist.
			context.getItemInHand().shrink(storedCableUnits);
		}
		source.changed();
		target.changed();
		selections.remove(player.getUUID());
		message(player, "connected", cableUnits);
		return InteractionResult.SUCCESS;
	}

	public static boolean chunksLoaded(ServerLevel level, OverheadWire wire) {
		for (OverheadWire.Chunk chunk : wire.coveredChunks()) {
			if (level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits the wire into SEGMENTS pieces, boxes each piece with a 0.025 margin, and tests every
	 * block touching that box except the two pole blocks. For example, a box minX of -0.3 floors
	 * to block -1, so that block is tested too. Being outside the build height, an unloaded chunk,
	 * or any collision shape overlapping the box makes the path blocked.
	 */
	public static boolean clearPath(ServerLevel level, OverheadWire wire) {
		if (!chunksLoaded(level, wire)) {
			return false;
		}

		// Shape queries go through a view that never loads chunks.
		LoadedView view = new LoadedView(level);
		for (int index = 0; index < OverheadWire.SEGMENTS; index++) {
			OverheadWire.Position first = wire.sampleAt((double) index / OverheadWire.SEGMENTS);
			OverheadWire.Position second = wire.sampleAt((double) (index + 1) / OverheadWire.SEGMENTS);
			AABB sample = new AABB(Math.min(first.x(), second.x()), Math.min(first.y(), second.y()),
					Math.min(first.z(), second.z()), Math.max(first.x(), second.x()),
					Math.max(first.y(), second.y()), Math.max(first.z(), second.z()))
							.inflate(0.025);

			for (BlockPos pos : BlockPos.betweenClosed((int) Math.floor(sample.minX),
					(int) Math.floor(sample.minY), (int) Math.floor(sample.minZ), (int) Math.floor(sample.maxX),
					(int) Math.floor(sample.maxY), (int) Math.floor(sample.maxZ))) {
				// The wire starts and ends inside the pole blocks, so those blocks are skipped.
				if (point(pos).equals(wire.from()) || point(pos).equals(wire.to())) {
					continue;
				}
				if (level.isOutsideBuildHeight(pos)) {
					return false;
				}

				LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
				if (chunk == null) {
					return false;
				}

				VoxelShape collision = chunk.getBlockState(pos).getCollisionShape(view, pos);
				if (!collision.isEmpty() && Shapes.joinIsNotEmpty(collision.move(pos.getX(), pos.getY(), pos.getZ()),
						Shapes.create(sample), BooleanOp.AND)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Wire metrics on all live poles are reset first, so recordWire totals start fresh each time
	 * spans is called.
	 */
	public static List<Span> spans(ServerLevel level, Map<BlockPos, PowerNodeBlockEntity> live) {
		List<Span> spans = new ArrayList<>();
		Map<Key, Clearance> cachedClearance = CLEARANCE.computeIfAbsent(level, ignored -> new HashMap<>());
		Set<Key> activeClearance = new HashSet<>();
		live.values().forEach(node -> {
			if (node instanceof HvPoleBlockEntity pole) {
				pole.resetWireMetrics();
			}
		});

		for (PowerNodeBlockEntity node : live.values()) {
			if (!(node instanceof HvPoleBlockEntity pole)) {
				continue;
			}

			for (HvPoleBlockEntity.End end : pole.wires()) {
				// Each pair is handled once, from its lower end, and only when the other end is
				// live, keeps the same identity and links back.
				if (pole.getBlockPos().asLong() >= end.pos().asLong()
						|| !(live.get(end.pos()) instanceof HvPoleBlockEntity other)
						|| !other.identity().equals(end.identity())
						|| !other.hasLink(pole.getBlockPos(), pole.identity())) {
					continue;
				}

				OverheadWire wire = new OverheadWire(point(pole.getBlockPos()), point(end.pos()));
				// The key is ordered lower pole first, so each pair has one cache entry.
				Key key = new Key(pole.identity(), other.identity());
				activeClearance.add(key);
				if (!chunksLoaded(level, wire)) {
					// An unloaded span gets no span and loses its cached result, so it is checked
					// again once loaded.
					cachedClearance.remove(key);
					continue;
				}

				Clearance clearance = cachedClearance.get(key);
				long tick = level.getGameTime();
				// A cached result is reused for under 20 ticks: one cached at tick 100 serves
				// ticks 100 to 119 and is recomputed at tick 120. It is also recomputed if the
				// game time went backwards.
				if (clearance == null || tick < clearance.tick() || tick - clearance.tick() >= 20) {
					clearance = new Clearance(tick, clearPath(level, wire));
					cachedClearance.put(key, clearance);
				}
				if (!clearance.clear()) {
					continue;
				}

				spans.add(new Span(pole, other, wire));
			}
		}

		// Drops cache entries for pairs not seen in this call.
		cachedClearance.keySet().retainAll(activeClearance);
		// Sorts by the first pole's packed position, then the second's, for a stable order.
		spans.sort(Comparator.comparingLong((Span span) -> span.first().getBlockPos().asLong())
				.thenComparingLong(span -> span.second().getBlockPos().asLong()));
		return spans;
	}

	public record Span(HvPoleBlockEntity first, HvPoleBlockEntity second, OverheadWire wire) {
	}

	private record Selection(BlockPos pos, UUID identity, long tick) {
	}

	private record Key(UUID first, UUID second) {
	}

	private record Clearance(long tick, boolean clear) {
	}

	private record LoadedView(ServerLevel level) implements BlockGetter {
		@Override
		public BlockEntity getBlockEntity(BlockPos pos) {
			LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
			return chunk == null ? null : chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
		}

		@Override
		public BlockState getBlockState(BlockPos pos) {
			LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
			// An unloaded position reads as bedrock, so it counts as an obstruction.
			return chunk == null ? Blocks.BEDROCK.defaultBlockState()
					: chunk.getBlockState(pos);
		}

		@Override
		public FluidState getFluidState(BlockPos pos) {
			return getBlockState(pos).getFluidState();
		}

		@Override
		public int getHeight() {
			return level.getHeight();
		}

		@Override
		public int getMinY() {
			return level.getMinY();
		}
	}
}
