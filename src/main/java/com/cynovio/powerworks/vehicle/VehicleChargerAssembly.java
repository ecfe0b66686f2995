/*
 * Manages multi-block vehicle chargers: one central block entity plus part blocks, each part
 * linked to the central by an anchor position and a shared assembly UUID. resolve maps any cell
 * back to its central charger. capture builds a Stamp that checks every cell and support wall and
 * stays valid only for the same tick on the server thread. Placement keeps a staged placement in a
 * thread-local: preflight checks, noteCreated records new entities during writes, place writes and
 * binds, finishPlacement confirms, and endPlacement clears the plan, rolling back unless it
 * finished. Breaking uses a plan recorded in BEFORE and consumed in AFTER.
 */
package com.cynovio.powerworks.vehicle;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.access.NetworkAccessService;
import com.cynovio.powerworks.access.NetworkBinding;
import com.cynovio.powerworks.access.NetworkPermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class VehicleChargerAssembly {
  /**
   * Flag value passed to every setBlock call made here. Client updates for parts are sent
   * separately in publishParts.
   */
  private static final int QUIET = 18;
  /**
   * The placement in progress on the current thread. preflight sets it, noteCreated and
   * finishPlacement read it, and endPlacement or server stop removes it.
   */
  private static final ThreadLocal<Placement> PLACEMENT = new ThreadLocal<>();
  // Set while other cells' break events are re-fired, so the handler does not recurse.
  private static final ThreadLocal<Boolean> BREAK_CHECK = ThreadLocal.withInitial(() -> false);
  /**
   * Break plans per level, keyed by player and clicked position. BEFORE stores them and AFTER
   * consumes them, and each BEFORE call prunes plans from earlier ticks. Weak keys let an unloaded
   * level be collected together with its plans.
   */
  private static final Map<ServerLevel, Map<BreakKey, BreakPlan>> BREAKS = new WeakHashMap<>();

  private VehicleChargerAssembly() {}

  /**
   * A central block reports its own profile, and a part block picks WALLBOX or URBAN from its
   * WALLBOX property. Any other block throws, so callers must pass charger cells only.
   */
  public static ChargerGeometryProfile profile(BlockState state) {
    if (state.getBlock() instanceof VehicleChargerBlock block) return block.geometryProfile();
    if (state.getBlock() instanceof VehicleChargerPartBlock)
      return state.getValue(VehicleChargerPartBlock.WALLBOX) ? ChargerGeometryProfile.WALLBOX : ChargerGeometryProfile.URBAN;
    throw new IllegalArgumentException("Not a charger cell");
  }

  /**
   * Converts the block FACING value to the profile enum by name. valueOf throws if the two enums
   * ever disagree on a name.
   */
  public static ChargerGeometryProfile.Facing facing(BlockState state) {
    return ChargerGeometryProfile.Facing.valueOf(state.getValue(VehicleChargerBlock.FACING).name());
  }

  /**
   * addExact throws ArithmeticException on int overflow instead of wrapping to a far-away
   * position.
   */
  private static BlockPos at(BlockPos origin, ChargerGeometryProfile.Cell cell) {
    return new BlockPos(Math.addExact(origin.getX(), cell.x()), Math.addExact(origin.getY(), cell.y()), Math.addExact(origin.getZ(), cell.z()));
  }

  /**
   * The height range is inclusive at both ends, and the position must also lie inside the world
   * border.
   */
  private static boolean bounds(Level level, BlockPos pos) {
    return pos.getY() >= level.getMinY() && pos.getY() <= level.getMaxY() && level.getWorldBorder().isWithinBounds(pos);
  }

  private static Seen read(Level level, BlockPos pos) {
    return read(level, pos, false);
  }

  /**
   * Returns null for a null argument, an out-of-bounds position or an unloaded chunk, and never
   * loads a chunk: the server asks getChunkNow, while other levels request FULL status with
   * loading off. With existingOnly the block-entity map is read directly, so only entities already
   * present are seen. Otherwise the chunk's getBlockEntity in CHECK mode is used.
   */
  private static Seen read(Level level, BlockPos pos, boolean existingOnly) {
    if (level == null || pos == null || !bounds(level, pos)) return null;
    LevelChunk chunk;
    if (level instanceof ServerLevel server) chunk = server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
    else {
      ChunkAccess loaded = level.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
      chunk = loaded instanceof LevelChunk existing ? existing : null;
    }
    if (chunk == null) return null;
    BlockEntity entity = existingOnly
        ? chunk.getBlockEntities().get(pos)
        : chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
    // anchor and identity are filled only for part entities. A central cell or any other block
    // yields null for both.
    return new Seen(pos.immutable(), chunk.getBlockState(pos), entity,
        entity instanceof VehicleChargerPartBlockEntity part ? part.anchor() : null,
        entity instanceof VehicleChargerPartBlockEntity part ? part.assemblyId() : null);
  }

  /**
   * A snapshot of one cell. current re-reads the cell without creating entities, compares state
   * and entity by reference and compares anchor and identity by value, so a replaced entity or a
   * changed property counts as stale.
   */
  private record Seen(BlockPos pos, BlockState state, BlockEntity entity, BlockPos anchor, UUID identity) {
    boolean current(Level level) {
      Seen now = read(level, pos, true);
      return now != null
          && now.state == state
          && now.entity == entity
          && Objects.equals(now.anchor, anchor)
          && Objects.equals(now.identity, identity);
    }
  }

  /**
   * Returns the central charger that owns the cell, or null. A central cell returns its own entity
   * only if it is live, in this level and matches the cell's state. A part must carry an anchor
   * and id, and the anchored central must be live and carry the same assemblyId. Example: a part
   * at (10,65,4) anchored at (10,64,4) gives the offset (0,1,0), which is accepted only if
   * partIndex for that offset under the central's facing is positive.
   */
  public static VehicleChargerBlockEntity resolve(Level level, BlockPos pos) {
    Seen member = read(level, pos);
    if (member == null) return null;
    if (member.state.getBlock() instanceof VehicleChargerBlock
        && member.entity instanceof VehicleChargerBlockEntity charger) {
      return !charger.isRemoved() && charger.getLevel() == level && charger.getBlockState() == member.state ? charger : null;
    }
    if (!(member.state.getBlock() instanceof VehicleChargerPartBlock)
        || !(member.entity instanceof VehicleChargerPartBlockEntity part)
        || part.isRemoved()
        || part.getLevel() != level
        || member.anchor == null
        || member.identity == null) {
      return null;
    }
    Seen origin = read(level, member.anchor);
    if (origin == null
        || !(origin.state.getBlock() instanceof VehicleChargerBlock)
        || !(origin.entity instanceof VehicleChargerBlockEntity originCharger)
        || originCharger.isRemoved()
        || originCharger.getLevel() != level
        || originCharger.getBlockState() != origin.state
        || !member.identity.equals(originCharger.assemblyId())) {
      return null;
    }
    ChargerGeometryProfile geometry = profile(origin.state);
    ChargerGeometryProfile.Cell relative = new ChargerGeometryProfile.Cell(
        pos.getX() - member.anchor.getX(), pos.getY() - member.anchor.getY(), pos.getZ() - member.anchor.getZ());
    return geometry.partIndex(relative, facing(origin.state)) > 0 ? originCharger : null;
  }

  /**
   * A same-tick proof that an assembly is whole. It holds snapshots of every occupied cell
   * followed by every support wall.
   */
  public static final class Stamp {
    private final VehicleChargerBlockEntity charger;
    private final Level level;
    private final UUID identity;
    private final long tick;
    private final List<Seen> observed;
    private Stamp(VehicleChargerBlockEntity charger, List<Seen> observed) {
      this.charger = charger;
      level = charger.getLevel();
      identity = charger.assemblyId();
      tick = level.getGameTime();
      this.observed = List.copyOf(observed);
    }

    /**
     * Fails if the charger was removed, changed level or assembly id, or no longer sits in its own
     * cell. It also fails once the game time advances, when called off the server thread, or when
     * any observed cell differs from its snapshot.
     */
    public boolean current() {
      Seen origin = read(level, charger.getBlockPos(), true);
      if (charger.isRemoved()
          || charger.getLevel() != level
          || level.getGameTime() != tick
          || !identity.equals(charger.assemblyId())
          || origin == null
          || origin.entity != charger) return false;
      if (level instanceof ServerLevel server && !server.getServer().isSameThread()) return false;
      for (Seen seen : observed) if (!seen.current(level)) return false;
      return true;
    }
  }

  /**
   * Returns null unless the whole assembly is valid now. Cell index 0 must be this charger with
   * its current state, every other index an owned part, and no cell or support may hold fluid.
   * seen lists cells first, then supports. Example: with 3 cells and 2 supports, the supports are
   * entries 3 and 4. current() is rechecked after each isFaceSturdy call, so any change during
   * that call fails the capture.
   */
  public static Stamp capture(VehicleChargerBlockEntity charger) {
    if (charger == null || charger.isRemoved() || charger.getLevel() == null) return null;
    Level level = charger.getLevel();
    if (level instanceof ServerLevel server && !server.getServer().isSameThread()) return null;
    // Also rejects a charger whose own cell resolves to some other entity or to none.
    if (resolve(level, charger.getBlockPos()) != charger) return null;
    BlockState central = charger.getBlockState();
    ChargerGeometryProfile geometry = profile(central);
    ChargerGeometryProfile.Facing direction = facing(central);
    List<Seen> seen = new ArrayList<>();
    for (int i = 0; i < geometry.occupiedCells(direction).size(); i++) {
      Seen member = read(level, at(charger.getBlockPos(), geometry.partCell(i, direction)));
      if (member == null || !member.state.getFluidState().isEmpty()) return null;
      if (i == 0) {
        if (member.entity != charger || member.state != central) return null;
      } else if (!ownedPart(charger, member, i, direction)) return null;
      seen.add(member);
    }
    List<ChargerGeometryProfile.Support> supports = geometry.requiredSupports(direction);
    for (ChargerGeometryProfile.Support support : supports) {
      Seen wall = read(level, at(charger.getBlockPos(), support.cell()));
      if (wall == null || !wall.state.getFluidState().isEmpty()) return null;
      seen.add(wall);
    }
    Stamp result = new Stamp(charger, seen);
    int firstSupport = geometry.occupiedCells(direction).size();
    for (int i = 0; i < supports.size(); i++) {
      Seen wall = seen.get(firstSupport + i);
      if (!wall.state.isFaceSturdy(level, wall.pos, Direction.valueOf(supports.get(i).face().name()))) return null;
      if (!result.current()) return null;
    }
    return result.current() ? result : null;
  }

  /**
   * True only when a fresh capture succeeds and is still current when checked again.
   */
  public static boolean complete(VehicleChargerBlockEntity charger) {
    Stamp stamp = capture(charger);
    return stamp != null && stamp.current();
  }

  /**
   * A part belongs to this charger only if its PART value equals the expected index and its
   * WALLBOX value matches the charger's variant. Its facing, anchor and assembly id must also all
   * match the charger.
   */
  private static boolean ownedPart(VehicleChargerBlockEntity charger, Seen seen, int index,
      ChargerGeometryProfile.Facing direction) {
    return seen.state.getBlock() == Powerworks.VEHICLE_CHARGER_PART
        && seen.entity instanceof VehicleChargerPartBlockEntity part
        && !part.isRemoved()
        && part.getLevel() == charger.getLevel()
        && seen.state.getValue(VehicleChargerPartBlock.PART) == index
        && seen.state.getValue(VehicleChargerPartBlock.WALLBOX)
            == (charger.geometryProfile().variant() == ChargerGeometryProfile.Variant.WALLBOX)
        && facing(seen.state) == direction
        && charger.getBlockPos().equals(seen.anchor)
        && charger.assemblyId().equals(seen.identity);
  }

  /**
   * Copies ENABLED, CONNECTED, RUNNING and PUBLIC from the central state onto each owned part, and
   * only on the server thread. Cells that are not owned parts are skipped. Before each part the
   * charger must still resolve with the same id, otherwise the loop stops so later parts are not
   * written for a changed assembly.
   */
  public static void publishParts(VehicleChargerBlockEntity charger) {
    if (!(charger != null && charger.getLevel() instanceof ServerLevel level && level.getServer().isSameThread())) {
      return;
    }
    ChargerGeometryProfile geometry = charger.geometryProfile();
    ChargerGeometryProfile.Facing direction = facing(charger.getBlockState());
    UUID identity = charger.assemblyId();
    for (int i = 1; i < geometry.occupiedCells(direction).size(); i++) {
      if (resolve(level, charger.getBlockPos()) != charger || !identity.equals(charger.assemblyId())) return;
      Seen seen = read(level, at(charger.getBlockPos(), geometry.partCell(i, direction)));
      if (seen == null || !ownedPart(charger, seen, i, direction)) continue;
      // The central state is re-read on every pass, so each part copies the values as they are at
      // its own write.
      BlockState central = charger.getBlockState();
      BlockState published = seen.state
          .setValue(VehicleChargerBlock.ENABLED, central.getValue(VehicleChargerBlock.ENABLED))
          .setValue(VehicleChargerBlock.CONNECTED, central.getValue(VehicleChargerBlock.CONNECTED))
          .setValue(VehicleChargerBlock.RUNNING, central.getValue(VehicleChargerBlock.RUNNING))
          .setValue(VehicleChargerBlock.PUBLIC, central.getValue(VehicleChargerBlock.PUBLIC));
      // The block is written only when a property differs. The client update below is still sent
      // when the re-read shows the same entity, state and identity.
      if (published != seen.state) level.setBlock(seen.pos, published, QUIET);
      Seen after = read(level, seen.pos);
      if (after != null && after.entity == seen.entity && after.state == published
          && Objects.equals(after.identity, seen.identity)) {
        level.sendBlockUpdated(seen.pos, published, published, Block.UPDATE_CLIENTS);
      }
    }
  }

  /**
   * Thrown by the binding stage of place and by finishPlacement instead of returning false.
   * Undoing the writes is then left to endPlacement.
   */
  public static final class PlacementAborted extends RuntimeException {
    public PlacementAborted() {
      super("Whole charger placement was not authorized and stable");
    }
  }

  /**
   * Stays true from the moment preflight stores its plan, even a plan that failed its checks,
   * until endPlacement removes it.
   */
  public static boolean placing() {
    return PLACEMENT.get() != null;
  }

  /**
   * Records the block entity created while place writes one cell. It is ignored unless its
   * position is the cell being written and its state is the proposed one. Only the first entity
   * per position is kept, and for a central charger the assemblyId it had at creation is saved for
   * later metadata checks.
   */
  public static void noteCreated(BlockEntity entity) {
    Placement active = PLACEMENT.get();
    if (active == null || active.writing == null
        || !entity.getBlockPos().equals(active.writing)
        || entity.getBlockState() != active.proposed.get(active.writing)) return;
    BlockPos pos = entity.getBlockPos().immutable();
    if (active.created.putIfAbsent(pos, entity) == null) {
      if (entity instanceof VehicleChargerBlockEntity charger) {
        active.constructorIdentities.put(pos, charger.assemblyId());
      }
    }
  }

  /**
   * Does nothing without an active plan. rollback itself runs at most once and never after the
   * plan finished.
   */
  public static void rollbackPlacement() {
    Placement active = PLACEMENT.get();
    if (active != null) active.rollback();
  }

  /**
   * The finally block clears the thread-local even if rollback throws.
   */
  public static void endPlacement() {
    Placement active = PLACEMENT.get();
    try {
      if (active != null && !active.finished) active.rollback();
    } finally {
      PLACEMENT.remove();
    }
  }

  /**
   * Rejects a nested placement, a non-server level, a non-server player, calls off the server
   * thread, a state that is not a charger and an empty hand. The plan is stored before its checks
   * run, so endPlacement must still be called when this returns null.
   */
  public static Placement preflight(BlockPlaceContext context, BlockState central) {
    if (placing() || !(context.getLevel() instanceof ServerLevel level)
        || !(context.getPlayer() instanceof ServerPlayer player)
        || !level.getServer().isSameThread()
        || !(central.getBlock() instanceof VehicleChargerBlock)
        || context.getItemInHand().isEmpty()) return null;
    Placement plan = new Placement(context, level, player, central);
    PLACEMENT.set(plan);
    return plan.preflight() ? plan : null;
  }

  /**
   * One attempted placement. proposed holds target states in cell-index order, before holds
   * snapshots of all targets and support walls, created holds the entities seen by noteCreated,
   * and constructorIdentities holds each central's id at creation.
   */
  public static final class Placement {
    private final BlockPlaceContext context;
    private final ServerLevel level;
    private final ServerPlayer player;
    private final ItemStack stack;
    /**
     * The count and a copy of the held stack, taken at construction, which validStack compares
     * against.
     */
    private final ItemStack stackSnapshot;
    private final int count;
    private final BlockPos origin;
    private final BlockState central;
    private final Map<BlockPos, BlockState> proposed = new LinkedHashMap<>();
    private final Map<BlockPos, Seen> before = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> created = new LinkedHashMap<>();
    private final Map<BlockPos, UUID> constructorIdentities = new HashMap<>();
    /**
     * Non-null only during a single setBlock in place, so noteCreated accepts only the entity made
     * by that write.
     */
    private BlockPos writing;
    private boolean finished;
    private boolean rolledBack;
    /**
     * Cell 0 is given the central state. The other cells get part states carrying their index, the
     * variant flag and the central's FACING. The insertion order makes place write the central
     * first and rollback remove it last.
     */
    private Placement(BlockPlaceContext context, ServerLevel level, ServerPlayer player, BlockState central) {
      this.context = context;
      this.level = level;
      this.player = player;
      this.central = central;
      origin = context.getClickedPos().immutable();
      stack = context.getItemInHand();
      count = stack.getCount();
      stackSnapshot = stack.copy();
      ChargerGeometryProfile geometry = profile(central);
      ChargerGeometryProfile.Facing direction = facing(central);
      for (int i = 0; i < geometry.occupiedCells(direction).size(); i++) {
        BlockPos target = at(origin, geometry.partCell(i, direction));
        proposed.put(target, i == 0 ? central : Powerworks.VEHICLE_CHARGER_PART.defaultBlockState()
            .setValue(VehicleChargerPartBlock.PART, i)
            .setValue(VehicleChargerPartBlock.WALLBOX, geometry.variant() == ChargerGeometryProfile.Variant.WALLBOX)
            .setValue(VehicleChargerBlock.FACING, central.getValue(VehicleChargerBlock.FACING)));
      }
    }

    /**
     * Snapshots every target and support cell and fails if any is unloaded or out of bounds. Each
     * target must have no block entity and no fluid, be replaceable in place, and allow
     * interaction and item use. Supports must be fluid-free, interactable and sturdy on the
     * required face. unchangedBefore is rechecked after each step, so any world change during a
     * check aborts.
     */
    private boolean preflight() {
      if (!player.getAbilities().mayBuild || player.isSpectator()) return false;
      for (BlockPos target : proposed.keySet()) {
        Seen old = read(level, target);
        if (old == null) return false;
        before.put(old.pos, old);
      }
      ChargerGeometryProfile geometry = profile(central);
      ChargerGeometryProfile.Facing direction = facing(central);
      for (ChargerGeometryProfile.Support support : geometry.requiredSupports(direction)) {
        Seen wall = read(level, at(origin, support.cell()));
        if (wall == null) return false;
        before.put(wall.pos, wall);
      }
      for (BlockPos target : proposed.keySet()) {
        Seen old = before.get(target);
        // Requiring getClickedPos to equal the target makes the context replace the cell itself
        // rather than a neighbour.
        BlockPlaceContext local = BlockPlaceContext.at(context, target, context.getClickedFace());
        if (old.entity != null || !old.state.getFluidState().isEmpty()
            || !local.getClickedPos().equals(target) || !old.state.canBeReplaced(local)
            || !level.mayInteract(player, target)
            || !player.mayUseItemAt(target, context.getClickedFace(), stack)
            || !unchangedBefore()) return false;
      }
      for (ChargerGeometryProfile.Support support : geometry.requiredSupports(direction)) {
        Seen wall = before.get(at(origin, support.cell()));
        if (!wall.state.getFluidState().isEmpty() || !level.mayInteract(player, wall.pos)
            || !wall.state.isFaceSturdy(level, wall.pos, Direction.valueOf(support.face().name()))
            || !unchangedBefore()) return false;
      }
      if (!unchangedBefore() || !unobstructed()) return false;
      // Fires UseBlockCallback on every snapshotted cell, targets and supports alike. Any result
      // other than PASS from another handler stops the placement.
      for (Seen old : before.values()) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(old.pos), context.getClickedFace(), old.pos, false);
        InteractionResult claim = UseBlockCallback.EVENT.invoker().interact(player, level, context.getHand(), hit);
        if (claim != InteractionResult.PASS || !unchangedBefore()) return false;
      }
      return unchangedBefore() && unobstructed() && unchangedBefore();
    }

    /**
     * Requires the same unchanged stack, a player still present in this level with build rights,
     * and every snapshot still current and interactable.
     */
    private boolean unchangedBefore() {
      if (!validStack() || player.isRemoved() || player.level() != level || !player.getAbilities().mayBuild) return false;
      for (Seen old : before.values()) if (!old.current(level) || !level.mayInteract(player, old.pos)) return false;
      return true;
    }

    /**
     * Checks each proposed state's collision shape against entities, using the player's collision
     * context.
     */
    private boolean unobstructed() {
      for (Map.Entry<BlockPos, BlockState> entry : proposed.entrySet()) {
        if (!level.isUnobstructed(entry.getValue(), entry.getKey(), CollisionContext.of(player))) return false;
      }
      return true;
    }

    /**
     * Runs only for the thread's active plan. Before each write the target snapshot and all
     * earlier created entities must still be current. After each write, setBlock must report a
     * change, noteCreated must have recorded an entity, and a re-read must show that entity with
     * the proposed state; otherwise the placement rolls back. The central must then resolve to its
     * own created entity before parts are bound.
     */
    public boolean place() {
      if (PLACEMENT.get() != this || !unchangedBefore()) return false;
      for (Map.Entry<BlockPos, BlockState> entry : proposed.entrySet()) {
        Seen previous = before.get(entry.getKey());
        if (previous == null || !previous.current(level) || !createdCurrent()) { rollback(); return false; }
        writing = entry.getKey();
        boolean changed;
        try { changed = level.setBlock(writing, entry.getValue(), QUIET); }
        finally { writing = null; }
        Seen now = read(level, entry.getKey());
        BlockEntity expected = created.get(entry.getKey());
        if (!changed || expected == null || now == null || now.entity != expected || now.state != entry.getValue()) {
          rollback();
          return false;
        }
      }
      if (!createdCurrent()) { rollback(); return false; }
      VehicleChargerBlockEntity charger = resolve(level, origin);
      if (charger == null || created.get(origin) != charger) { rollback(); return false; }
      for (Map.Entry<BlockPos, BlockEntity> entry : created.entrySet()) {
        if (entry.getValue() instanceof VehicleChargerPartBlockEntity part) {
          if (!createdCurrent()) throw new PlacementAborted();
          // Each bind is bracketed by createdCurrent checks. A failing bind or a world change
          // around it throws instead of rolling back here.
          try {
            part.bind(charger);
          } catch (IllegalStateException metadataChanged) {
            throw new PlacementAborted();
          }
          if (!createdCurrent()) throw new PlacementAborted();
        }
      }
      if (!complete(charger) || !createdCurrent()) { rollback(); return false; }
      return true;
    }

    /**
     * Every created entity must still sit at its cell with the proposed state and owned metadata.
     * Every support snapshot that is not a target must also be unchanged.
     */
    private boolean createdCurrent() {
      if (!validStack()) return false;
      for (Map.Entry<BlockPos, BlockEntity> entry : created.entrySet()) {
        Seen now = read(level, entry.getKey());
        if (now == null || now.entity != entry.getValue() || now.state != proposed.get(entry.getKey())
            || !ownedCreatedMetadata(entry.getKey(), now.entity)) return false;
      }
      for (Seen original : before.values()) {
        if (!proposed.containsKey(original.pos) && !original.current(level)) return false;
      }
      return true;
    }

    /**
     * A central needs the assemblyId it had at creation, and either no network binding or one
     * owned by the placing player. A part is accepted either unbound, with null anchor and id, or
     * anchored at the origin with the central's creation id. Because && binds tighter than ||,
     * this reads as "unbound" or "all three anchored conditions". Other types fail.
     */
    private boolean ownedCreatedMetadata(BlockPos pos, BlockEntity entity) {
      if (entity instanceof VehicleChargerBlockEntity charger) {
        NetworkBinding binding = charger.networkBinding();
        return Objects.equals(constructorIdentities.get(pos), charger.assemblyId())
            && (binding == null || player.getUUID().equals(binding.owner()));
      }
      if (entity instanceof VehicleChargerPartBlockEntity part) {
        return (part.anchor() == null && part.assemblyId() == null)
            || origin.equals(part.anchor())
            && constructorIdentities.get(origin) != null
            && constructorIdentities.get(origin).equals(part.assemblyId());
      }
      return false;
    }

    /**
     * The hand must hold the same stack object with the same count, item and components as at the
     * start, and no block-entity or block-state data.
     */
    private boolean validStack() {
      return stack == context.getItemInHand()
          && stack.getCount() == count
          && ItemStack.isSameItemSameComponents(stack, stackSnapshot)
          && !stack.has(DataComponents.BLOCK_ENTITY_DATA)
          && !stack.has(DataComponents.BLOCK_STATE);
    }

    /**
     * rolledBack is set first, so a re-entrant call during setBlock returns at once. Cells are
     * restored in reverse write order, and only where our created entity, its proposed state and
     * owned metadata are all still present. Cells taken over by something else are left untouched.
     */
    private void rollback() {
      if (rolledBack || finished) return;
      rolledBack = true;
      List<BlockPos> order = new ArrayList<>(created.keySet());
      Collections.reverse(order);
      for (BlockPos pos : order) {
        Seen now = read(level, pos);
        if (now != null && now.entity == created.get(pos) && now.state == proposed.get(pos)
            && ownedCreatedMetadata(pos, now.entity)) {
          level.setBlock(pos, before.get(pos).state, QUIET);
        }
      }
    }
  }

  /**
   * The level, position, placer and stack must match the active plan exactly, otherwise
   * PlacementAborted is thrown. The central must be the created entity and bound to a network
   * owned by the placer, who also needs MANAGE. Parts are then published, and the stamp,
   * obstruction, ownership and interaction checks must all pass. Only then is finished set, which
   * stops endPlacement from rolling back.
   */
  public static void finishPlacement(Level level, BlockPos pos, LivingEntity placer, ItemStack stack) {
    Placement active = PLACEMENT.get();
    if (active == null || active.level != level || !active.origin.equals(pos)
        || active.player != placer || active.stack != stack || !active.validStack()
        || !active.createdCurrent()) throw new PlacementAborted();
    VehicleChargerBlockEntity charger = resolve(level, pos);
    if (charger == null || active.created.get(pos) != charger || charger.networkBinding() == null
        || !active.player.getUUID().equals(charger.networkBinding().owner())
        || !NetworkAccessService.permits(active.level, charger, active.player.getUUID(), NetworkPermission.MANAGE)) throw new PlacementAborted();
    publishParts(charger);
    Stamp stamp = capture(charger);
    if (stamp == null || !active.unobstructed()
        || !active.createdCurrent() || !stamp.current()) throw new PlacementAborted();
    for (BlockPos member : active.proposed.keySet()) {
      if (!active.level.mayInteract(active.player, member)) throw new PlacementAborted();
    }
    if (!stamp.current()) throw new PlacementAborted();
    active.finished = true;
  }

  private record BreakKey(UUID player, BlockPos pos) {}

  /**
   * correctToolBeforeBreak is evaluated against the central state before anything is removed.
   * members holds snapshots of every occupied cell, and AFTER uses the first entry's state to
   * choose the dropped item.
   */
  private record BreakPlan(long tick, UUID identity, VehicleChargerBlockEntity charger, BlockPos clicked,
      BlockEntity clickedEntity, boolean correctToolBeforeBreak, List<Seen> members) {}

  public static void registerBreakEvents() {
    // On shutdown, clears the plans for that server's levels and the thread-locals of the thread
    // running this callback.
    ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
      BREAKS.entrySet().removeIf(entry -> entry.getKey().getServer() == server);
      PLACEMENT.remove();
      BREAK_CHECK.remove();
    });
    // Non-server levels and re-fired checks pass straight through. Any earlier plan for the same
    // player and cell is discarded. The clicked cell must match the event's state and entity, and
    // the player needs build rights, interaction and MANAGE on the resolved charger, otherwise an
    // access-denied message is shown and the break is denied.
    PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, entity) -> {
      if (!(level instanceof ServerLevel server) || BREAK_CHECK.get()) return true;
      if (!(state.getBlock() instanceof VehicleChargerBlock) && !(state.getBlock() instanceof VehicleChargerPartBlock)) return true;
      Map<BreakKey, BreakPlan> plans = BREAKS.computeIfAbsent(server, ignored -> new HashMap<>());
      plans.entrySet().removeIf(entry -> entry.getValue().tick != server.getGameTime());
      BreakKey key = new BreakKey(player.getUUID(), pos.immutable());
      plans.remove(key);
      Seen clicked = read(server, pos);
      if (clicked == null || clicked.state != state || clicked.entity != entity) return false;
      VehicleChargerBlockEntity charger = resolve(server, pos);
      if (charger == null || !player.getAbilities().mayBuild
          || !server.mayInteract(player, pos)
          || !NetworkAccessService.permits(server, charger, player.getUUID(), NetworkPermission.MANAGE)) {
        player.sendOverlayMessage(Component.translatable("message.powerworks.access_denied"));
        return false;
      }
      List<Seen> members = new ArrayList<>();
      ChargerGeometryProfile geometry = charger.geometryProfile();
      ChargerGeometryProfile.Facing direction = facing(charger.getBlockState());
      for (ChargerGeometryProfile.Cell cell : geometry.occupiedCells(direction)) {
        Seen member = read(server, at(charger.getBlockPos(), cell));
        if (member == null || !server.mayInteract(player, member.pos)) return false;
        members.add(member);
      }
      // Re-fires BEFORE for every other cell so other handlers can veto them. This handler returns
      // true immediately for those calls, and all snapshots must stay current after each one.
      // remove() in finally restores the initial false.
      BREAK_CHECK.set(true);
      try {
        for (Seen member : members) {
          if (!member.pos.equals(pos)
              && !PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(server, player, member.pos, member.state, member.entity)) return false;
          if (!members.stream().allMatch(seen -> seen.current(server))) return false;
        }
      } finally {
        BREAK_CHECK.remove();
      }
      // The charger and permission are checked again after the re-fired events, and then the plan
      // is stored for AFTER in this same tick.
      if (resolve(server, pos) != charger || !NetworkAccessService.permits(server, charger, player.getUUID(), NetworkPermission.MANAGE)) return false;
      boolean correctTool = player.hasCorrectToolForDrops(charger.getBlockState());
      if (!members.stream().allMatch(seen -> seen.current(server))) return false;
      plans.put(key, new BreakPlan(server.getGameTime(), charger.assemblyId(), charger, pos.immutable(), entity, correctTool, List.copyOf(members)));
      return true;
    });
    // Consumes the plan for this player and cell. It must come from the same tick with the same
    // clicked entity, and the player must still have MANAGE. The loop walks cells in reverse,
    // skipping the clicked cell (already broken), cells whose state or entity changed, and cells
    // not tied to this assembly. Permission is rechecked before each removal.
    PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, entity) -> {
      if (!(level instanceof ServerLevel server)) return;
      Map<BreakKey, BreakPlan> plans = BREAKS.get(server);
      if (plans == null) return;
      BreakPlan plan = plans.remove(new BreakKey(player.getUUID(), pos));
      if (plan == null || plan.tick != server.getGameTime() || plan.clickedEntity != entity) return;
      if (!NetworkAccessService.permits(server, plan.charger, player.getUUID(), NetworkPermission.MANAGE)) return;
      boolean centralClicked = pos.equals(plan.charger.getBlockPos());
      boolean removedCentral = false;
      BlockState centralState = plan.members.getFirst().state;
      for (int i = plan.members.size() - 1; i >= 0; i--) {
        Seen member = plan.members.get(i);
        if (member.pos.equals(pos)) continue;
        Seen now = read(server, member.pos);
        if (now == null || now.state != member.state || now.entity != member.entity) continue;
        boolean ours = (member.entity == plan.charger && plan.identity.equals(plan.charger.assemblyId()))
            || (member.entity instanceof VehicleChargerPartBlockEntity part
            && plan.identity.equals(part.assemblyId())
            && plan.charger.getBlockPos().equals(part.anchor()));
        if (!ours) continue;
        if (!NetworkAccessService.permits(server, plan.charger, player.getUUID(), NetworkPermission.MANAGE)) {
          return;
        }
        // Cells are set to air rather than destroyed, so this loop spawns no drops itself.
        // removedCentral records whether the central was among the cells cleared here.
        if (server.setBlock(member.pos, Blocks.AIR.defaultBlockState(), QUIET)
            && member.entity == plan.charger) removedCentral = true;
      }
      // When a part was clicked and this loop removed the central, one central item drops at the
      // clicked position. This needs a player not in instant-build mode who had the correct tool
      // before the break.
      if (!centralClicked && removedCentral && !player.getAbilities().instabuild && plan.correctToolBeforeBreak) {
        Block.popResource(server, pos, new ItemStack(centralState.getBlock().asItem()));
      }
    });
  }
}
