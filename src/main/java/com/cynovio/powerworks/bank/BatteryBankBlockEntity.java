/*
 * Runs a battery bank controller that claims up to eight battery nodes in a four-wide, two-high
 * grid beside it and presents them as one BatteryBankStorage. Rebuild and detach scan that grid,
 * keep only nodes linked to slot 0, record their module ids in the manifest and bump the revision.
 * Each tick, prepare checks the manifest against the loaded nodes, network bindings and access. It
 * then sets the status and the READY block state and refreshes the storage, whose authority
 * supplier later rechecks the same snapshot. The id, revision and manifest persist through save
 * and load, and a container data view feeds the menu.
 */
package com.cynovio.powerworks.bank;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.access.NetworkAccessService;
import com.cynovio.powerworks.access.NetworkBinding;
import com.cynovio.powerworks.access.NetworkPermission;
import com.cynovio.powerworks.access.NetworkSavedData;
import com.cynovio.powerworks.block.PowerNodeBlock;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.energy.BatteryBankStorage;
import com.cynovio.powerworks.energy.EnergyStorage;
import com.cynovio.powerworks.redstone.BatteryComparatorSignal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class BatteryBankBlockEntity extends PowerNodeBlockEntity implements MenuProvider {
  /**
   * The menu decodes these by ordinal, so their order is what clients read.
   */
  public enum Status {
    ACTIVE, DISABLED, EMPTY, UNLOADED, CHANGED, UNAUTHORIZED, MALFORMED;
  }

  /**
   * Identity that member nodes are claimed under, together with the controller position;
   * initializePlaced replaces it.
   */
  private UUID bankId = UUID.randomUUID();
  /**
   * Incremented on each membership change; changeMembership refuses to run at Long.MAX_VALUE, so
   * the increment cannot overflow.
   */
  private long revision;
  /**
   * Slot index 0 to 7 mapped to the expected battery module id; an unmodifiable map, backed by a
   * TreeMap after load or rebuild so slots iterate in ascending order.
   */
  private Map<Integer, UUID> manifest = Map.of();
  /**
   * Set when saved membership could not be decoded; prepare then reports MALFORMED and storage
   * authority is withheld until a rebuild or detach clears it.
   */
  private boolean unresolved;

  private BatteryBankStorage bankStorage;
  /**
   * Snapshot fields written by prepare and compared by storageAuthorityCurrent; a revision or tick
   * of -1 marks the snapshot invalid.
   */
  private List<LoadedMember> preparedMembers = List.of();
  private NetworkBinding preparedBinding;
  private BlockState preparedState;
  private long preparedRevision = -1L;
  private long preparedTick = -1L;
  private Status status = Status.EMPTY;

  /**
   * Keeps the node instance and the block state seen at prepare, so later identity checks detect a
   * replaced node or changed state.
   */
  private record LoadedMember(int slot, PowerNodeBlockEntity node, UUID identity, BlockState state) {
  }

  // Long values are split into low and high 16-bit halves for container data sync.
  private final ContainerData menuData = new ContainerData() {
    @Override
    public int get(int index) {
      // Charge is reported only when storage says it is available; index 9 tells the menu whether
      // a zero is real.
      boolean known = bankStorage != null && bankStorage.available();
      long stored = known ? bankStorage.stored() : 0L;
      // Each module adds 65536 units, e.g. three modules give 196608, sent as low half 0 and high
      // half 3.
      long capacity = manifest.size() * 65536L;
      // Reserve comes from the network's public-charging policy for this capacity and is zero off
      // the server or without a binding.
      long reserve = level instanceof ServerLevel server && networkBinding() != null
        ? NetworkSavedData.get(server).publicCharging().policy(networkBinding().network()).reserve(capacity)
        : 0L;
      return switch (index) {
        case 0 -> (int) stored & 0xffff;
        case 1 -> (int) (stored >>> 16);
        case 2 -> (int) capacity & 0xffff;
        case 3 -> (int) (capacity >>> 16);
        case 4 -> manifest.size();
        case 5 -> status.ordinal();
        case 6 -> (int) metrics().charged();
        case 7 -> (int) metrics().discharged();
        case 8 -> enabled() ? 1 : 0;
        case 9 -> known ? 1 : 0;
        // Bit n is set for each manifest slot n, e.g. slots 0, 1 and 4 give 1 | 2 | 16 = 19.
        case 10 -> manifest.keySet().stream().mapToInt(slot -> 1 << slot).reduce(0,
          (left, right) -> left | right);
        case 11 -> (int) reserve & 0xffff;
        case 12 -> (int) (reserve >>> 16);
        default -> 0;
      };
    }

    @Override
    public void set(int index, int value) {
    }

    @Override
    public int getCount() {
      // Covers indices 0 to 12; the menu adds a fourteenth value on top.
      return 13;
    }
  };

  public BatteryBankBlockEntity(BlockPos pos, BlockState state) {
    super(Powerworks.BATTERY_BANK_ENTITY, pos, state);
  }

  public UUID bankId() {
    return bankId;
  }

  public long membershipRevision() {
    return revision;
  }

  public Map<Integer, UUID> manifest() {
    return manifest;
  }

  public Status status() {
    return status;
  }

  public boolean unresolvedMembership() {
    return unresolved;
  }

  public boolean enabled() {
    return getBlockState().getValue(BatteryBankBlock.ENABLED);
  }

  /**
   * True only on the server when the service's loaded entity at this position is this instance and
   * it is not removed, so a replaced entity refuses to act.
   */
  public boolean current() {
    return level instanceof ServerLevel server
        && BatteryBankService.loadedPure(server, getBlockPos()) == this && !isRemoved();
  }

  /**
   * Slots 0-3 lie one to four blocks to the right of the controller (clockwise of its facing), and
   * slots 4-7 sit one block above them; e.g. slot 5 is two blocks right and one up.
   */
  public BlockPos slotPosition(int slot) {
    if (slot < 0 || slot >= 8) {
      throw new IllegalArgumentException("Invalid bank slot");
    }
    Direction right = getBlockState().getValue(BatteryBankBlock.FACING).getClockWise();
    return getBlockPos().relative(right, slot % 4 + 1).above(slot / 4);
  }

  /**
   * Before prepare runs, callers get an empty storage whose authority supplier always returns
   * false.
   */
  @Override
  public EnergyStorage storage() {
    if (bankStorage == null) {
      bankStorage = new BatteryBankStorage(bankId, revision, List.of(), () -> false);
    }
    return bankStorage;
  }

  /**
   * Emits a signal only if the last prepare ran this tick or the one before, so a bank that stops
   * being prepared drops to zero instead of showing an old charge.
   */
  @Override
  public int analogOutputSignal() {
    if (!(level instanceof ServerLevel server)
        || !server.getServer().isSameThread() || !current() || preparedTick < 0L
        || server.getGameTime() < preparedTick || server.getGameTime() - preparedTick > 1L
        || bankStorage == null || !bankStorage.available()) {
      return 0;
    }
    return BatteryComparatorSignal.signal(bankStorage.stored(), bankStorage.capacity());
  }

  /**
   * Guards each mutating entry point: throws unless called on the server thread for the current
   * entity at this position.
   */
  private ServerLevel requireThread() {
    if (!(level instanceof ServerLevel server)
        || !server.getServer().isSameThread() || !current()) {
      throw new IllegalStateException("Bank requires current server block entity");
    }
    return server;
  }

  /**
   * Gives a freshly placed controller a new identity and empty membership and drops any prepared
   * snapshot, so claims made under an earlier id no longer match.
   */
  public void initializePlaced() {
    requireThread();
    bankId = UUID.randomUUID();
    revision = 0;
    manifest = Map.of();
    unresolved = false;
    bankStorage = null;
    preparedRevision = -1;
    preparedTick = -1;
    preparedMembers = List.of();
    status = Status.EMPTY;
    setChanged();
  }

  /**
   * Check order decides which status wins: MALFORMED or EMPTY first, then UNAUTHORIZED for the
   * controller, then per slot UNLOADED, CHANGED or UNAUTHORIZED at the first failing slot.
   */
  public void prepare() {
    ServerLevel server = requireThread();
    preparedMembers = List.of();
    preparedBinding = networkBinding();
    preparedState = getBlockState();
    preparedRevision = revision;
    Status failure = unresolved ? Status.MALFORMED : manifest.isEmpty() ? Status.EMPTY : null;
    NetworkSavedData data = NetworkSavedData.get(server);
    if (failure == null && (!data.available() || preparedBinding == null
        || NetworkAccessService.network(data.registry(), this) == null)) {
      failure = Status.UNAUTHORIZED;
    }
    List<LoadedMember> members = new ArrayList<>();
    if (failure == null) {
      for (Map.Entry<Integer, UUID> entry : manifest.entrySet()) {
        BlockPos pos = slotPosition(entry.getKey());
        if (!BatteryBankService.chunkLoaded(server, pos)) {
          failure = Status.UNLOADED;
          break;
        }
        BlockEntity entity = BatteryBankService.loaded(server, pos);
        if (!(entity instanceof PowerNodeBlockEntity member)
            || member.kind() != PowerNodeBlock.Kind.BATTERY
            || !entry.getValue().equals(member.batteryModuleId())
            || !member.claimedBy(bankId, getBlockPos())) {
          failure = Status.CHANGED;
          break;
        }
        if (!Objects.equals(preparedBinding, member.networkBinding())
            || NetworkAccessService.network(data.registry(), member) == null) {
          failure = Status.UNAUTHORIZED;
          break;
        }
        members.add(new LoadedMember(entry.getKey(), member, entry.getValue(), member.getBlockState()));
      }
    }
    // Members are published only when every slot passed; otherwise the empty snapshot makes the
    // authority check fail its size comparison.
    if (failure == null) {
      preparedMembers = List.copyOf(members);
    }
    status = failure != null ? failure : enabled() ? Status.ACTIVE : Status.DISABLED;
    List<BatteryBankStorage.Member> storageMembers = preparedMembers.stream()
      .map(loadedMember -> new BatteryBankStorage.Member(loadedMember.slot(),
        loadedMember.identity(), loadedMember.node().energy())).toList();
    // On failure, existing storage keeps its members and only receives the authority check, which
    // then returns false against the empty or mismatched snapshot.
    if (bankStorage == null) {
      bankStorage = new BatteryBankStorage(bankId, revision, storageMembers,
        this::storageAuthorityCurrent);
    } else if (failure == null) {
      bankStorage.refreshMembers(revision, storageMembers, this::storageAuthorityCurrent);
    } else {
      bankStorage.refreshAuthority(this::storageAuthorityCurrent);
    }
    bankStorage.beginTick(server.getGameTime());
    // READY means valid and enabled; the block is rewritten only when the value differs, using
    // UPDATE_CLIENTS so neighbours are not notified.
    boolean ready = failure == null && enabled();
    if (getBlockState().getValue(BatteryBankBlock.READY) != ready) {
      server.setBlock(getBlockPos(),
        getBlockState().setValue(BatteryBankBlock.READY, ready), Block.UPDATE_CLIENTS);
    }
    // Re-read after a possible setBlock so the snapshot holds the exact state instance the
    // authority check compares.
    preparedState = getBlockState();
    preparedTick = server.getGameTime();
  }

  /**
   * Compares the prepare snapshot by instance identity; a revision or block state change, a new
   * binding, lost access, or a replaced, removed or reclaimed member revokes authority until the
   * next prepare.
   */
  private boolean storageAuthorityCurrent() {
    if (!(level instanceof ServerLevel server)
        || !server.getServer().isSameThread() || !current() || unresolved
        || preparedRevision != revision || manifest.isEmpty()
        || preparedMembers.size() != manifest.size()
        || preparedState != getBlockState()
        || !Objects.equals(preparedBinding, networkBinding())) {
      return false;
    }
    NetworkSavedData data = NetworkSavedData.get(server);
    if (!data.available() || NetworkAccessService.network(data.registry(), this) == null) {
      return false;
    }
    for (LoadedMember member : preparedMembers) {
      if (BatteryBankService.loadedPure(server, slotPosition(member.slot()))
          != member.node() || member.node().isRemoved()
          || member.node().getBlockState() != member.state()
          || !member.identity().equals(member.node().batteryModuleId())
          || !member.node().claimedBy(bankId, getBlockPos())
          || !Objects.equals(preparedBinding, member.node().networkBinding())
          || NetworkAccessService.network(data.registry(), member.node()) == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns null if no storage has been built yet; otherwise the storage makes the reservation.
   */
  public BatteryBankStorage.Reservation prepareSettlement(BatteryBankStorage.Snapshot before,
      long resultingStored, long charged, long discharged) {
    requireThread();
    return bankStorage == null ? null
        : bankStorage.reserveSettlement(before, resultingStored, charged, discharged);
  }

  /**
   * Maps storage members back to node entities by slot, module id and the same energy store
   * instance, so entries from an older member list are skipped.
   */
  public List<PowerNodeBlockEntity> changedNodes(List<BatteryBankStorage.Member> changed) {
    List<PowerNodeBlockEntity> nodes = new ArrayList<>();
    for (BatteryBankStorage.Member item : changed) {
      for (LoadedMember member : preparedMembers) {
        if (member.slot() == item.slot() && member.identity().equals(item.moduleId())
            && member.node().energy() == item.store()) {
          nodes.add(member.node());
        }
      }
    }
    return List.copyOf(nodes);
  }

  public boolean rebuild(ServerPlayer actor) {
    return changeMembership(actor, false);
  }

  public boolean detach(ServerPlayer actor) {
    return changeMembership(actor, true);
  }

  /**
   * Permission is checked on the controller and on every currently claimed member; one refusal
   * aborts before any claim is touched.
   */
  private boolean changeMembership(ServerPlayer actor, boolean detach) {
    ServerLevel server = requireThread();
    if (actor.level() != server || actor.isSpectator() || revision == Long.MAX_VALUE
        || !NetworkAccessService.permits(server, this, actor.getUUID(), NetworkPermission.MANAGE)) {
      return denied(actor);
    }
    // Indexed by slot, null where the node is not eligible.
    List<PowerNodeBlockEntity> candidates = new ArrayList<>(Collections.nCopies(8, null));
    List<PowerNodeBlockEntity> old = new ArrayList<>();
    // ACL revision captured before the scan; if it has moved by the end, the permission checks may
    // be stale and the change is denied.
    long aclRevision = NetworkSavedData.get(server).registry().revision();
    for (int slot = 0; slot < 8; slot++) {
      BlockPos pos = slotPosition(slot);
      // Any unloaded slot aborts, since a member claimed there could not be released.
      if (!BatteryBankService.chunkLoaded(server, pos)) {
        actor.sendOverlayMessage(Component.translatable("message.powerworks.bank_unloaded"));
        return false;
      }
      BlockEntity entity = BatteryBankService.loaded(server, pos);
      if (!(entity instanceof PowerNodeBlockEntity member)
          || member.kind() != PowerNodeBlock.Kind.BATTERY) {
        continue;
      }
      if (member.claimedBy(bankId, getBlockPos())) {
        if (!NetworkAccessService.permits(server, member, actor.getUUID(), NetworkPermission.MANAGE)) {
          return denied(actor);
        }
        old.add(member);
      }
      // A node is eligible only on rebuild, and only if it is not unresolved, shares the
      // controller's binding, is unclaimed or already claimed by this bank, and the actor may
      // manage it.
      if (!detach && !member.bankUnresolved()
          && Objects.equals(networkBinding(), member.networkBinding())
          && (member.bankControllerId() == null || member.claimedBy(bankId, getBlockPos()))
          && NetworkAccessService.permits(server, member, actor.getUUID(), NetworkPermission.MANAGE)) {
        candidates.set(slot, member);
      }
    }
    // Only slots linked to slot 0 join; e.g. eligible slots 0, 1 and 3 give {0, 1}, because 3
    // touches only 2 and 7.
    Set<Integer> connected = connectedSlots(candidates);
    Map<Integer, UUID> next = new TreeMap<>();
    for (int slot : connected) {
      next.put(slot, candidates.get(slot).batteryModuleId());
    }
    if (NetworkSavedData.get(server).registry().revision() != aclRevision) {
      return denied(actor);
    }
    // Old claims are cleared before new ones are set, so a member that stays ends up claimed
    // rather than cleared.
    for (PowerNodeBlockEntity member : old) {
      member.clearBankClaimQuietly();
    }
    for (int slot : connected) {
      candidates.get(slot).setBankClaimQuietly(bankId, getBlockPos());
    }
    manifest = Collections.unmodifiableMap(next);
    unresolved = false;
    // Bumping the revision and resetting the prepared revision and tick invalidate the old
    // snapshot before prepare rebuilds it.
    revision++;
    preparedRevision = -1L;
    preparedTick = -1L;
    LinkedHashSet<PowerNodeBlockEntity> changed = new LinkedHashSet<>(old);
    for (int slot : connected) {
      changed.add(candidates.get(slot));
    }
    setChanged();
    // Marks the controller and each affected member dirty so the quiet claim changes get saved.
    changed.forEach(BlockEntity::setChanged);
    prepare();
    actor.sendOverlayMessage(Component.translatable(
        detach ? "message.powerworks.bank_detached" : "message.powerworks.bank_assembled",
        manifest.size()));
    return true;
  }

  /**
   * Breadth-first search from slot 0 across the 4x2 grid; returns an empty set when slot 0 has no
   * candidate.
   */
  private static Set<Integer> connectedSlots(List<PowerNodeBlockEntity> candidates) {
    Set<Integer> connected = new TreeSet<>();
    if (candidates.get(0) == null) {
      return connected;
    }
    ArrayDeque<Integer> queue = new ArrayDeque<>();
    connected.add(0);
    queue.add(0);
    while (!queue.isEmpty()) {
      int slot = queue.removeFirst();
      for (int other = 0; other < 8; other++) {
        // Manhattan distance 1 with column slot % 4 and row slot / 4; e.g. slots 3 and 4 are at
        // distance 3 + 1 = 4, so they are not adjacent.
        boolean adjacent = Math.abs(slot % 4 - other % 4) + Math.abs(slot / 4 - other / 4) == 1;
        if (adjacent && candidates.get(other) != null && connected.add(other)) {
          queue.add(other);
        }
      }
    }
    return connected;
  }

  private static boolean denied(ServerPlayer actor) {
    actor.sendOverlayMessage(Component.translatable("message.powerworks.access_denied"));
    return false;
  }

  /**
   * Needs OPERATE rather than MANAGE; it flips ENABLED with full update flags and reports the new
   * value read back from the block state.
   */
  public void toggle(ServerPlayer actor) {
    ServerLevel server = requireThread();
    if (!NetworkAccessService.permits(server, this, actor.getUUID(), NetworkPermission.OPERATE)) {
      denied(actor);
      return;
    }
    server.setBlock(getBlockPos(), getBlockState()
      .setValue(BatteryBankBlock.ENABLED, !enabled()), Block.UPDATE_ALL);
    actor.sendOverlayMessage(Component.translatable(
        "message.powerworks.bank_" + (enabled() ? "enabled" : "disabled")));
  }

  @Override
  public Component getDisplayName() {
    return Component.translatable("block.powerworks.battery_bank_controller");
  }

  @Override
  public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
    // A non-player opener gets a null owner, which the menu's stillValid and button checks then
    // reject.
    return new BatteryBankMenu(id, inventory, this, menuData,
      player instanceof ServerPlayer actor ? actor : null);
  }

  /**
   * Loaded data never counts as prepared: storage and snapshot are reset, and any decode failure
   * leaves an empty manifest with unresolved set instead of throwing.
   */
  @Override
  protected void loadAdditional(ValueInput input) {
    super.loadAdditional(input);
    bankStorage = null;
    preparedMembers = List.of();
    preparedRevision = -1;
    preparedTick = -1;
    manifest = Map.of();
    unresolved = input.getBooleanOr("BankUnresolved", false);
    String id = input.getStringOr("BankId", "");
    String encoded = input.getStringOr("BankManifest", "");
    try {
      bankId = UUID.fromString(id);
      revision = input.getLongOr("BankRevision", -1L);
      // Requires a non-negative revision, format version 1 and at most 400 characters, which is
      // enough for eight slot=uuid entries.
      if (revision < 0L || input.getIntOr("BankVersion", -1) != 1 || encoded.length() > 400) {
        throw new IllegalArgumentException();
      }
      Map<Integer, UUID> decoded = new TreeMap<>();
      if (!encoded.isEmpty()) {
        // The -1 limit keeps empty pieces, so a stray separator fails the two-part check.
        for (String entry : encoded.split(";", -1)) {
          String[] parts = entry.split("=", -1);
          if (parts.length != 2) {
            throw new IllegalArgumentException();
          }
          int slot = Integer.parseInt(parts[0]);
          UUID identity = UUID.fromString(parts[1]);
          // Rejects an out-of-range slot, a module id used twice and a repeated slot.
          if (slot < 0 || slot >= 8 || decoded.containsValue(identity)
              || decoded.putIfAbsent(slot, identity) != null) {
            throw new IllegalArgumentException();
          }
        }
      }
      // Uses the same connectivity rule as connectedSlots: a saved manifest must contain slot 0,
      // and every slot must be reachable from it.
      Set<Integer> reached = new HashSet<>();
      if (!decoded.isEmpty()) {
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        if (!decoded.containsKey(0)) {
          throw new IllegalArgumentException();
        }
        queue.add(0);
        reached.add(0);
        while (!queue.isEmpty()) {
          int slot = queue.removeFirst();
          for (int other : decoded.keySet()) {
            if (Math.abs(slot % 4 - other % 4) + Math.abs(slot / 4 - other / 4) == 1
                && reached.add(other)) {
              queue.add(other);
            }
          }
        }
        if (reached.size() != decoded.size()) {
          throw new IllegalArgumentException();
        }
      }
      manifest = Collections.unmodifiableMap(decoded);
    } catch (RuntimeException malformed) {
      unresolved = true;
      revision = Math.max(0L, input.getLongOr("BankRevision", 0L));
    }
    // Only MALFORMED or EMPTY after load; the next prepare sets the real status.
    status = unresolved ? Status.MALFORMED : Status.EMPTY;
  }

  @Override
  protected void saveAdditional(ValueOutput output) {
    super.saveAdditional(output);
    output.putInt("BankVersion", 1);
    output.putString("BankId", bankId.toString());
    output.putLong("BankRevision", revision);
    // Written in ascending slot order as 0=uuid;1=uuid, the format loadAdditional parses.
    output.putString("BankManifest", manifest.entrySet().stream()
      .map(entry -> entry.getKey() + "=" + entry.getValue())
      .collect(Collectors.joining(";")));
    output.putBoolean("BankUnresolved", unresolved);
  }

  /**
   * Discards the bank fields from this output, on top of what the superclass removes.
   */
  @Override
  public void removeComponentsFromTag(ValueOutput output) {
    super.removeComponentsFromTag(output);
    for (String key : List.of("BankVersion", "BankId", "BankRevision", "BankManifest",
        "BankUnresolved")) {
      output.discard(key);
    }
  }
}
