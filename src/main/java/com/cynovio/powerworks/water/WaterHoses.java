/*
 * Connects water pumps to world blocks or water tanks with hoses through a two-click flow:
 * clicking a pump socket records a pending selection per level and per player, and a later click
 * on a target block checks that block and attaches the hose. Pending selections are kept in a weak
 * map keyed by level. They are dropped on disconnect or at the end of any server tick where they
 * have gone stale, and each drop sends a cleared overlay payload to the client. Geometry helpers
 * turn click points into sockets, rotate socket boxes and anchors to the pump's facing, sample a
 * sagging hose curve, and sweep that curve to check clearance. Every block and chunk lookup uses
 * getChunkNow, which returns null for an unloaded chunk instead of loading it.
 */
package com.cynovio.powerworks.water;

import com.cynovio.powerworks.Powerworks;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder for hose state and logic; the private constructor blocks instantiation.
 */
public final class WaterHoses {
  /**
   * Compared in squared form against the centre-to-centre distance in validLength, and passed as
   * the argument of the too_far message.
   */
  public static final int MAX_LENGTH = 16;
  /**
   * A selection stays current while now - tick < 1200, and the snapshot reports tick + 1200 as its
   * expiry.
   */
  private static final int SELECTION_TICKS = 1200;
  /**
   * Half-thickness added around each curve segment's box when clearance is swept.
   */
  private static final double RADIUS = 0.045D;
  /**
   * Block-local box for a north-facing pump, grown by half a pixel on every side; portAt rotates
   * hits into this frame before testing against it.
   */
  private static final AABB INLET_SOCKET =
      new AABB(1.0D / 16.0D, 2.0D / 16.0D, 0.0D, 10.0D / 16.0D, 10.0D / 16.0D, 4.0D / 16.0D)
          .inflate(0.5D / 16.0D);
  private static final AABB OUTLET_SOCKET =
      new AABB(13.0D / 16.0D, 2.0D / 16.0D, 3.0D / 16.0D, 16.0D / 16.0D, 10.0D / 16.0D, 12.0D / 16.0D)
          .inflate(0.5D / 16.0D);

  public enum Port { INLET, OUTLET }
  public enum Kind { WORLD, TANK }
  public enum Clearance { CLEAR, UNLOADED, OBSTRUCTED }

  /**
   * paidUnits is limited to 0 or 1, and tankId must be present exactly when kind is TANK; for
   * example, End(pos, 0, TANK, null) throws.
   */
  public record End(BlockPos pos, int paidUnits, Kind kind, UUID tankId) {
    /** World-endpoint constructor. */
    public End(BlockPos pos, int paidUnits) { this(pos, paidUnits, Kind.WORLD, null); }

    public End {
      // The position is stored as immutable so a mutable BlockPos passed by a caller cannot change
      // the endpoint later.
      pos = Objects.requireNonNull(pos).immutable();
      Objects.requireNonNull(kind);
      if (paidUnits < 0 || paidUnits > 1 || ((kind == Kind.TANK) != (tankId != null))) {
        throw new IllegalArgumentException("Invalid hose endpoint identity");
      }
    }
  }

  /**
   * Copies the pump state seen when the socket was chosen, so current() can reject the selection
   * if the area job, intake, outlet or either hose has changed since.
   */
  private record Selection(WaterPumpBlockEntity pump, Port port, long tick, BoundedDrainageJob area,
      BlockPos intake, BlockPos outlet, End inletHose, End outletHose) {}
  /**
   * The outer map is weak on the level key; each inner HashMap maps a player UUID to at most one
   * selection and is created lazily in use.
   */
  private static final Map<ServerLevel, Map<UUID, Selection>> SELECTIONS = new WeakHashMap<>();

  private WaterHoses() {}

  /** Registers the server interaction and reset hooks for water hoses. */
  public static void registerInteractions() {
    WaterHoseSelectionPayload.registerType();
    WaterHoseItem.registerInteractions();
    // A disconnecting player's selection is removed from every level, because the player could
    // have left it in any of them.
    ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
      for (Map<UUID, Selection> entries : SELECTIONS.values()) entries.remove(handler.player.getUUID());
    });
    // A selection survives the tick only if its player is online, is in the same level, is neither
    // a spectator nor barred from building, and the selection is still current. Otherwise a
    // cleared payload is sent (sendPayload skips a null player) and the entry is removed.
    ServerTickEvents.END_SERVER_TICK.register(server -> {
      for (Map.Entry<ServerLevel, Map<UUID, Selection>> levelEntries : SELECTIONS.entrySet()) {
        ServerLevel level = levelEntries.getKey();
        levelEntries.getValue().entrySet().removeIf(entry -> {
          ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
          if (player != null && player.level() == level && current(level, entry.getValue())
              && !player.isSpectator() && player.mayBuild()) return false;
          sendPayload(player, WaterHoseSelectionPayload.cleared());
          return true;
        });
      }
      // Drops inner maps that are now empty, including those that computeIfAbsent in use created
      // without adding a selection.
      SELECTIONS.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    });
  }

  /** Clears all pending hose selections. */
  public static void clearSelections() {
    // Empties the map without sending any cleared payloads.
    SELECTIONS.clear();
  }

  /** Clears a player's pending hose selection. */
  public static void cancel(Player player) {
    // On the client this returns without removing anything or showing a message.
    if (!(player.level() instanceof ServerLevel server)) return;
    removeSelection(player);
    message(player, "cancelled");
  }

  /**
   * Removes the player's entry from every level, then always sends a cleared payload, even if no
   * entry existed.
   */
  private static void removeSelection(Player player) {
    for (Map<UUID, Selection> entries : SELECTIONS.values()) entries.remove(player.getUUID());
    sendPayload(player, WaterHoseSelectionPayload.cleared());
  }

  private static boolean current(ServerLevel level, Selection selection) {
    long now = level.getGameTime();
    WaterPumpBlockEntity pump = selection.pump();
    // Example: a selection made at tick 100 is current at tick 1299 (difference 1199) and expires
    // at tick 1300. The now >= tick check rejects a selection whose tick lies ahead of the game
    // time. The pump must also be the same live instance with the chosen port still free and every
    // captured value unchanged.
    return now >= selection.tick() && now - selection.tick() < SELECTION_TICKS
        && loadedPump(level, pump.getBlockPos()) == pump
        && pump.hose(selection.port()) == null && pump.areaJob() == selection.area()
        && pump.intakePos().equals(selection.intake())
        && Objects.equals(pump.outletPos(), selection.outlet())
        && Objects.equals(pump.hose(Port.INLET), selection.inletHose())
        && Objects.equals(pump.hose(Port.OUTLET), selection.outletHose());
  }

  /** Builds the selection overlay payload for a player. */
  public static WaterHoseSelectionPayload selectionSnapshot(Player player) {
    // Client-side players, spectators and players who may not build always get the cleared
    // payload.
    if (!(player.level() instanceof ServerLevel level)) return WaterHoseSelectionPayload.cleared();
    if (player.isSpectator() || !player.mayBuild()) return WaterHoseSelectionPayload.cleared();
    Map<UUID, Selection> entries = SELECTIONS.get(level);
    Selection selection = entries == null ? null : entries.get(player.getUUID());
    if (selection == null || !current(level, selection)) return WaterHoseSelectionPayload.cleared();
    // Bounds stay null when the pump has no area job, and the payload then carries null corners.
    BoundedDrainageJob.Bounds bounds = selection.area() == null ? null : selection.area().bounds();
    // The payload holds the active flag, dimension id, pump position, chosen port, absolute expiry
    // tick, and the min and max area corners converted to block positions.
    return new WaterHoseSelectionPayload(true, level.dimension().identifier().toString(),
        selection.pump().getBlockPos(), selection.port(), selection.tick() + SELECTION_TICKS,
        bounds == null ? null : new BlockPos(bounds.min().x(), bounds.min().y(), bounds.min().z()),
        bounds == null ? null : new BlockPos(bounds.max().x(), bounds.max().y(), bounds.max().z()));
  }

  private static void sendPayload(Player player, WaterHoseSelectionPayload payload) {
    // Sends only to a connected server player whose client has registered the payload type; a null
    // or client-side player fails the instanceof test.
    if (player instanceof ServerPlayer serverPlayer && serverPlayer.connection != null
        && ServerPlayNetworking.canSend(serverPlayer, WaterHoseSelectionPayload.TYPE)) {
      ServerPlayNetworking.send(serverPlayer, payload);
    }
  }

  /** Sends an action-bar message for a water-hose interaction. */
  private static void message(Player player, String key, Object... values) {
    player.sendOverlayMessage(Component.translatable("message.powerworks.water_hose." + key, values));
  }

  /** Resolves a pump only from a loaded, live chunk cache. */
  public static WaterPumpBlockEntity loadedPump(ServerLevel server, BlockPos pos) {
    // Shifting by 4 turns block coordinates into chunk coordinates. The result is null if the
    // chunk is not loaded, if the block entity there is not a pump, or if that pump is removed.
    LevelChunk chunk = server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
    return chunk != null && chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK)
        instanceof WaterPumpBlockEntity pump && !pump.isRemoved() ? pump : null;
  }

  /** Resolves a water tank only from a loaded, live chunk cache. */
  public static WaterTankBlockEntity loadedTank(ServerLevel server, BlockPos pos) {
    LevelChunk chunk = server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
    return chunk != null && chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK)
        instanceof WaterTankBlockEntity tank && !tank.isRemoved() ? tank : null;
  }

  /** Checks the 16-block centre-to-centre hose limit. */
  public static boolean validLength(BlockPos pump, BlockPos end) {
    // Example: from a pump at (0,64,0), an end at (16,64,0) gives a squared distance of 256, which
    // is valid. An end at (12,64,12) gives 288 and is too far. An end equal to the pump position
    // is always rejected.
    return !pump.equals(end) && Vec3.atCenterOf(pump).distanceToSqr(Vec3.atCenterOf(end)) <= MAX_LENGTH * MAX_LENGTH;
  }

  /** Maps a front-face hit from the canonical north frame to the pump's current facing. */
  public static Port portAt(BlockPos pos, Direction facing, Vec3 hit) {
    // Non-finite coordinates cannot fall in a socket and are rejected before any arithmetic.
    if (!Double.isFinite(hit.x) || !Double.isFinite(hit.y) || !Double.isFinite(hit.z)) return null;
    Vec3 local = hit.subtract(Vec3.atLowerCornerOf(pos));
    // Counts quarter turns away from north; UP and DOWN give -1, so no port matches.
    int turns = switch (facing) {
      case NORTH -> 0;
      case EAST -> 1;
      case SOUTH -> 2;
      case WEST -> 3;
      default -> -1;
    };
    if (turns < 0) return null;
    // Each step maps (x, z) to (z, 1 - x) to rotate the hit back into the north frame. Example: an
    // east-facing pump hit at local (0.9, 0.4, 0.3) becomes (0.3, 0.4, 0.1), which lies inside the
    // inlet box.
    for (int step = 0; step < turns; step++) local = new Vec3(local.z, local.y, 1.0D - local.x);
    if (INLET_SOCKET.contains(local)) return Port.INLET;
    return OUTLET_SOCKET.contains(local) ? Port.OUTLET : null;
  }

  /** Rotates the canonical socket hitbox to the pump's facing. */
  public static AABB socketBox(BlockPos pos, Direction facing, Port port) {
    AABB box = port == Port.INLET ? INLET_SOCKET : OUTLET_SOCKET;
    // Unlike portAt, any non-horizontal facing is treated here as north.
    int turns = facing == Direction.EAST ? 1 : facing == Direction.SOUTH ? 2 : facing == Direction.WEST ? 3 : 0;
    double minX = Double.POSITIVE_INFINITY;
    double minZ = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double maxZ = Double.NEGATIVE_INFINITY;
    // Rotate all four XZ corners and take their bounds.
    for (double bx : new double[]{box.minX, box.maxX}) {
      for (double bz : new double[]{box.minZ, box.maxZ}) {
        double x = bx;
        double z = bz;
        // This step maps (x, z) to (1 - z, x), the inverse of portAt's rotation, so the returned
        // box covers the same region that portAt accepts.
        for (int step = 0; step < turns; step++) { double next = 1.0D - z; z = x; x = next; }
        minX = Math.min(minX, x); maxX = Math.max(maxX, x); minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
      }
    }
    // Y bounds need no rotation; the finished box is moved from block-local to world coordinates.
    return new AABB(minX, box.minY, minZ, maxX, box.maxY, maxZ).move(pos.getX(), pos.getY(), pos.getZ());
  }

  /** Returns the world position where a hose leaves the given socket. */
  public static Vec3 anchor(BlockPos pos, Direction facing, Port port) {
    // NORTH front at z=0; inlet just outside the front face, outlet just outside the east side.
    double x = port == Port.INLET ? 5.0D / 16.0D : 1.02D;
    // The anchor is rotated with socketBox's rotation. Example: the inlet of an east-facing pump
    // goes from (5/16, -0.02) to (1.02, 5/16).
    double z = port == Port.INLET ? -0.02D : 0.5D;
    int turns = facing == Direction.EAST ? 1 : facing == Direction.SOUTH ? 2 : facing == Direction.WEST ? 3 : 0;
    for (int step = 0; step < turns; step++) { double next = 1.0D - z; z = x; x = next; }
    return new Vec3(pos.getX() + x, pos.getY() + 6.0D / 16.0D, pos.getZ() + z);
  }

  /** Returns polyline samples of the sagging hose path. */
  public static Vec3[] curve(BlockPos pos, Direction facing, Port port, BlockPos end) {
    // Wraps the position as a world endpoint with nothing paid.
    return curve(pos, facing, port, new End(end, 0));
  }

  /**
   * World endpoints anchor at the block centre. Tank endpoints move 0.52 toward the pump along the
   * axis with the larger offset, with ties going to X. Example: pump (10,64,2) and tank (4,64,0)
   * give dx 6 and dz 2, so the anchor is (5.02, 64.5, 0.5).
   */
  public static Vec3 endpointAnchor(BlockPos pump, End end) {
    Vec3 center = Vec3.atCenterOf(end.pos());
    if (end.kind() != Kind.TANK) return center;
    double dx = pump.getX() - end.pos().getX();
    double dz = pump.getZ() - end.pos().getZ();
    return Math.abs(dx) >= Math.abs(dz)
        ? center.add(dx >= 0.0D ? 0.52D : -0.52D, 0.0D, 0.0D)
        : center.add(0.0D, 0.0D, dz >= 0.0D ? 0.52D : -0.52D);
  }

  public static Vec3[] curve(BlockPos pos, Direction facing, Port port, End end) {
    Vec3 start = anchor(pos, facing, port);
    Vec3 finish = endpointAnchor(pos, end);
    // Uses about four samples per block, clamped to 2..68. Example: a length of 10 gives 40
    // segments, and a length of 0.3 gives ceil(1.2) = 2.
    int segments = Math.clamp((int) Math.ceil(start.distanceTo(finish) * 4.0D), 2, 68);
    // Sag is 6% of the length, capped at 0.75; a length of 10 sags 0.6.
    double sag = Math.min(0.75D, start.distanceTo(finish) * 0.06D);
    Vec3[] points = new Vec3[segments + 1];
    for (int i = 0; i <= segments; i++) {
      double t = (double) i / segments;
      Vec3 point = start.lerp(finish, t);
      // The sine dip is deepest at the midpoint and is floored 0.20 below the lower end. Example:
      // with ends at y 64.375 and 64.5 and a sag of 0.6, the midpoint would reach 63.8375 but is
      // clamped to 64.175.
      double y = Math.max(Math.min(start.y, finish.y) - 0.20D, point.y - Math.sin(Math.PI * t) * sag);
      points[i] = new Vec3(point.x, y, point.z);
    }
    return points;
  }

  /** Checks that the hose path crosses only air or water, in loaded chunks only. */
  public static Clearance clearance(ServerLevel server, WaterPumpBlockEntity pump, Port port,
      BlockPos end) {
    // Wraps a bare position as a world endpoint, so tank anchoring does not apply.
    return clearance(server, pump, port, new End(end, 0));
  }

  public static Clearance clearance(ServerLevel server, WaterPumpBlockEntity pump, Port port,
      End end) {
    // A bad length is reported as OBSTRUCTED, since Clearance has no separate value for it.
    if (!validLength(pump.getBlockPos(), end.pos())) return Clearance.OBSTRUCTED;
    Vec3[] points = curve(pump.getBlockPos(), pump.facing(), port, end);
    for (int i = 0; i < points.length - 1; i++) {
      // Each segment's box, grown by RADIUS, is checked cell by cell. Any unloaded cell returns
      // UNLOADED at once, even if a solid block was found earlier in the sweep.
      AABB sweep = new AABB(points[i], points[i + 1]).inflate(RADIUS);
      for (BlockPos cell : BlockPos.betweenClosed(
          BlockPos.containing(sweep.minX, sweep.minY, sweep.minZ),
          BlockPos.containing(sweep.maxX, sweep.maxY, sweep.maxZ))) {
        LevelChunk chunk = server.getChunkSource().getChunkNow(cell.getX() >> 4, cell.getZ() >> 4);
        if (chunk == null) return Clearance.UNLOADED;
        // The end block is always skipped. The pump's own block is skipped only for the first
        // segment, where the anchor sits just outside its face.
        if (cell.equals(end.pos()) || i == 0 && cell.equals(pump.getBlockPos())) continue;
        BlockState state = chunk.getBlockState(cell);
        // Only plain air or water blocks pass, so other fluids and waterlogged blocks count as
        // obstructions.
        if (!state.isAir() && !state.is(Blocks.WATER)) return Clearance.OBSTRUCTED;
      }
    }
    return Clearance.CLEAR;
  }

  /** Ray-casts from the player's eye and forwards a block hit to the use-on path. */
  static InteractionResult useFromEye(Player player, InteractionHand hand) {
    // Client-side calls go straight to WaterHoseItem.clientTap.
    if (!(player.level() instanceof ServerLevel level)) return WaterHoseItem.clientTap(hand);
    if (player.isSpectator() || !player.mayBuild()) { removeSelection(player); message(player, "denied"); return InteractionResult.SUCCESS; }
    Vec3 eye = player.getEyePosition();
    LoadedRay ray = new LoadedRay(level);
    // Reach is clamped to 0..32 blocks. Blocks are tested by their outline, and fluids by source
    // blocks only, so a water source surface can be hit.
    BlockHitResult hit = ray.clip(new ClipContext(eye,
        eye.add(player.getViewVector(1.0F).scale(Math.clamp(player.blockInteractionRange(), 0.0D, 32.0D))),
        ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));
    // cold is set if the ray read any unloaded chunk; that case is reported as unloaded even when
    // the ray hit a block.
    if (ray.cold) { message(player, "unloaded"); return InteractionResult.SUCCESS; }
    return hit.getType() == HitResult.Type.BLOCK ? use(new UseOnContext(player, hand, hit)) : InteractionResult.PASS;
  }

  /** Starts or completes a hose interaction; returns success once the item use is consumed. */
  public static InteractionResult use(UseOnContext context) {
    Player player = context.getPlayer();
    // A null player or a different held item leaves the use to other handlers.
    if (player == null || !context.getItemInHand().is(Powerworks.WATER_HOSE)) return InteractionResult.PASS;
    if (!(context.getLevel() instanceof ServerLevel server)) return WaterHoseItem.clientTap(context.getHand());
    // Every denial also clears any pending selection.
    if (player.isSpectator() || !player.mayBuild()
        || !reachable(player, context.getClickLocation())
        || !server.getWorldBorder().isWithinBounds(context.getClickedPos())
        || !server.mayInteract(player, context.getClickedPos())) {
      removeSelection(player);
      message(player, "denied");
      return InteractionResult.SUCCESS;
    }

    // The inner map is created before the early returns, so empty maps can remain until the tick
    // hook prunes them.
    Map<UUID, Selection> selections = SELECTIONS.computeIfAbsent(server, ignored -> new HashMap<>());
    long tick = server.getGameTime();
    Selection prior = selections.get(player.getUUID());
    // A stale selection is dropped, and its cleared payload sent, before the click is handled.
    if (prior != null && !current(server, prior)) removeSelection(player);
    LevelChunk clickedChunk = server.getChunkSource().getChunkNow(
        context.getClickedPos().getX() >> 4, context.getClickedPos().getZ() >> 4);
    if (clickedChunk == null) { message(player, "unloaded"); return InteractionResult.SUCCESS; }
    // Kept as a fallback water check when the ray cast finds no water.
    BlockState clickedState = clickedChunk.getBlockState(context.getClickedPos());
    WaterPumpBlockEntity pump = loadedPump(server, context.getClickedPos());
    if (pump != null) {
      Port port = portAt(pump.getBlockPos(), pump.facing(), context.getClickLocation());
      if (port == null) { message(player, "socket"); return InteractionResult.SUCCESS; }
      // Sneaking on a socket detaches its hose, refunds the paid unit, and drops the refund at the
      // pump when the inventory is full.
      if (player.isShiftKeyDown()) {
        removeSelection(player);
        End removed = pump.detachHoseQuietly(port);
        if (removed != null) {
          pump.publishHosesChanged();
          if (removed.paidUnits() > 0) {
            ItemStack refund = new ItemStack(Powerworks.WATER_HOSE, removed.paidUnits());
            if (!player.getInventory().add(refund)) Block.popResource(server, pump.getBlockPos(), refund);
          }
        }
        message(player, removed == null ? "not_connected" : "disconnected");
        return InteractionResult.SUCCESS;
      }
      if (pump.hose(port) != null) { removeSelection(player); message(player, "already_connected"); return InteractionResult.SUCCESS; }

      // At most 128 selections may be pending across all levels, but a player who already has one
      // may still replace it.
      int count = SELECTIONS.values().stream().mapToInt(Map::size).sum();
      if (count >= 128 && !selections.containsKey(player.getUUID())) { message(player, "busy"); return InteractionResult.SUCCESS; }
      // Sends the cleared payload first, so the client then receives the fresh snapshot from
      // sendPayload.
      removeSelection(player);
      selections.put(player.getUUID(), new Selection(pump, port, tick, pump.areaJob(),
          pump.intakePos().immutable(), pump.outletPos() == null ? null : pump.outletPos().immutable(),
          pump.hose(Port.INLET), pump.hose(Port.OUTLET)));
      sendPayload(player, selectionSnapshot(player));
      message(player, "selected_" + (port == Port.INLET ? "inlet" : "outlet"));
      return InteractionResult.SUCCESS;
    }

    // A click on a non-pump block completes the selection.
    Selection selected = selections.get(player.getUUID());
    if (selected == null) { message(player, "start_at_pump"); return InteractionResult.SUCCESS; }
    WaterPumpBlockEntity source = selected.pump();
    // The source must still be the same live pump, and the player must still have permission to
    // interact with it.
    if (loadedPump(server, source.getBlockPos()) != source || !server.mayInteract(player, source.getBlockPos())) {
      removeSelection(player); message(player, "missing_pump"); return InteractionResult.SUCCESS;
    }

    // Casts again toward the click point with source-fluid hits on, so a water source in front of
    // the clicked block can become the endpoint.
    LoadedRay ray = new LoadedRay(server);
    Vec3 eye = player.getEyePosition();
    Vec3 direction = context.getClickLocation().subtract(eye);
    // A click point at the eye has no direction to normalize.
    if (direction.lengthSqr() < 1.0E-8D) { message(player, "denied"); return InteractionResult.SUCCESS; }
    BlockHitResult hit = ray.clip(new ClipContext(eye,
        eye.add(direction.normalize().scale(Math.clamp(player.blockInteractionRange(), 0.0D, 32.0D))),
        ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));
    if (ray.cold) { message(player, "unloaded"); return InteractionResult.SUCCESS; }
    if (hit.getType() != HitResult.Type.BLOCK) { message(player, "denied"); return InteractionResult.SUCCESS; }
    LevelChunk resolvedChunk = server.getChunkSource().getChunkNow(
        hit.getBlockPos().getX() >> 4, hit.getBlockPos().getZ() >> 4);
    if (resolvedChunk == null) { message(player, "unloaded"); return InteractionResult.SUCCESS; }
    BlockState resolvedState = resolvedChunk.getBlockState(hit.getBlockPos());
    // The tank is looked up at the clicked block, not at the block the ray hit.
    WaterTankBlockEntity tank = loadedTank(server, context.getClickedPos());
    if (tank != null && selected.port() == Port.INLET && source.areaJob() != null) {
      message(player, "tank_area_inlet"); return InteractionResult.SUCCESS;
    }
    // The endpoint is chosen in this order: a tank, then water hit by the ray, then a water block
    // that was clicked, then the neighbour on the clicked face. Example: clicking the top of dry
    // stone at (3,63,5) gives (3,64,5).
    BlockPos end = tank != null ? context.getClickedPos() : resolvedState.is(Blocks.WATER)
        ? hit.getBlockPos() : clickedState.is(Blocks.WATER) ? context.getClickedPos()
        : context.getClickedPos().relative(context.getClickedFace());
    if (!source.canAttachHose(selected.port(), end)) {
      message(player, "area_outlet_inside"); return InteractionResult.SUCCESS;
    }
    if (end.getY() < server.getMinY() || end.getY() > server.getMaxY()
        || !server.getWorldBorder().isWithinBounds(end) || !server.mayInteract(player, end)) {
      message(player, "denied"); return InteractionResult.SUCCESS;
    }
    if (!validLength(source.getBlockPos(), end)) {
      message(player, "too_far", MAX_LENGTH); return InteractionResult.SUCCESS;
    }
    LevelChunk targetChunk = server.getChunkSource().getChunkNow(end.getX() >> 4, end.getZ() >> 4);
    if (targetChunk == null) { message(player, "unloaded"); return InteractionResult.SUCCESS; }
    BlockState target = targetChunk.getBlockState(end);
    // Without a tank, an inlet needs a water source block and an outlet needs air.
    if (tank == null && (selected.port() == Port.INLET
        ? !target.is(Blocks.WATER) || !target.getFluidState().isSource() : !target.isAir())) {
      message(player, selected.port() == Port.INLET ? "need_source_or_tank" : "need_air_or_tank");
      return InteractionResult.SUCCESS;
    }
    // Stops both hoses of one pump from ending at the same block.
    BlockPos otherEnd = selected.port() == Port.OUTLET ? source.intakePos() : source.outletPos();
    if (end.equals(otherEnd)) { message(player, "same_endpoint"); return InteractionResult.SUCCESS; }
    // Checked again because the port may have been taken since the selection was made.
    if (source.hose(selected.port()) != null) {
      message(player, "already_connected"); return InteractionResult.SUCCESS;
    }

    End endpoint = new End(end, 0, tank == null ? Kind.WORLD : Kind.TANK,
        tank == null ? null : tank.tankId());
    Clearance clearance = clearance(server, source, selected.port(), endpoint);
    if (clearance != Clearance.CLEAR) {
      message(player, clearance == Clearance.UNLOADED ? "unloaded" : "obstructed");
      return InteractionResult.SUCCESS;
    }
    // Players in creative pay nothing, and End accepts only 0 or 1.
    int paid = player.getAbilities().instabuild ? 0 : 1;
    // The hose is attached before the item shrinks, the selection is cleared, and the change is
    // published.
    source.attachHoseQuietly(selected.port(), end, paid,
        endpoint.kind(), endpoint.tankId());
    if (paid > 0) context.getItemInHand().shrink(paid);
    removeSelection(player);
    source.publishHosesChanged();
    message(player, "connected");
    return InteractionResult.SUCCESS;
  }

  /**
   * Allows 0.05 beyond interaction range. Example: a range of 4.5 accepts squared distances up to
   * 20.7025.
   */
  private static boolean reachable(Player player, Vec3 hit) {
    if (!Double.isFinite(hit.x) || !Double.isFinite(hit.y) || !Double.isFinite(hit.z)) return false;
    double reach = player.blockInteractionRange() + 0.05D;
    return player.getEyePosition().distanceToSqr(hit) <= reach * reach;
  }

  /** Block view over loaded chunks only; records when a lookup hits an unloaded chunk. */
  private static final class LoadedRay implements BlockGetter {
    private final ServerLevel level; boolean cold;
    LoadedRay(ServerLevel level) { this.level = level; }
    private LevelChunk chunk(BlockPos pos) {
      // Positions outside the level height return null without setting cold, so they read as air.
      if (pos.getY() < level.getMinY() || pos.getY() > level.getMaxY()) return null;
      LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
      if (chunk == null) cold = true;
      return chunk;
    }
    /**
     * Unloaded positions read as air, letting the ray pass through them while cold records the
     * miss.
     */
    @Override public BlockState getBlockState(BlockPos pos) { LevelChunk c = chunk(pos); return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(pos); }
    @Override public FluidState getFluidState(BlockPos pos) { LevelChunk c = chunk(pos); return c == null ? Fluids.EMPTY.defaultFluidState() : c.getFluidState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { LevelChunk c = chunk(pos); return c == null ? null : c.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK); }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getMinY() { return level.getMinY(); }
  }
}
