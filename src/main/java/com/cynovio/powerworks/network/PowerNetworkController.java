/*
 * Runs one energy-distribution pass per server level per game tick. Power-node block entities
 * register through collect during the tick, and endWorldTick turns that set into solver nodes and
 * links, solves the flows, and checks that every snapshot the solve relied on still holds. It then
 * commits energy, paid work, public-charging debits and metrics. Failed checks stop every node of
 * the level for that tick, or throw, before any energy is committed. Per-level state lives in a
 * weak map keyed by level, and a thread-local frame marks the paid commit in progress so
 * collaborators can confirm who is calling.
 */
package com.cynovio.powerworks.network;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.access.NetworkAccessService;
import com.cynovio.powerworks.access.NetworkBinding;
import com.cynovio.powerworks.access.NetworkRegistry;
import com.cynovio.powerworks.access.NetworkRouteAuthorizer;
import com.cynovio.powerworks.access.NetworkSavedData;
import com.cynovio.powerworks.access.PublicChargingPolicy;
import com.cynovio.powerworks.access.PublicChargingState;
import com.cynovio.powerworks.access.PublicOutletAccount;
import com.cynovio.powerworks.access.PublicOutletBlockEntity;
import com.cynovio.powerworks.bank.BatteryBankBlockEntity;
import com.cynovio.powerworks.bank.BatteryBankService;
import com.cynovio.powerworks.block.CircuitBreakerBlock;
import com.cynovio.powerworks.block.CircuitBreakerBlockEntity;
import com.cynovio.powerworks.block.ConnectedSolarPanelBlock;
import com.cynovio.powerworks.block.DirectionalTransformerBlock;
import com.cynovio.powerworks.block.EnergySwitchBlock;
import com.cynovio.powerworks.block.EnergySwitchBlockEntity;
import com.cynovio.powerworks.block.PowerNodeBlock;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.block.SolarPanelRackBlock;
import com.cynovio.powerworks.compat.SeasonalSolarFactor;
import com.cynovio.powerworks.distribution.DistributionSolver;
import com.cynovio.powerworks.distribution.PublicChargingGroup;
import com.cynovio.powerworks.energy.BatteryBankStorage;
import com.cynovio.powerworks.energy.CircuitBreakerProtection;
import com.cynovio.powerworks.energy.VoltageTier;
import com.cynovio.powerworks.generation.BackupBatterySelector;
import com.cynovio.powerworks.generation.CoalBackupControl;
import com.cynovio.powerworks.generation.CombustionGeneratorBlockEntity;
import com.cynovio.powerworks.generation.SolarGeneration;
import com.cynovio.powerworks.industry.PaidWorkConsumer;
import com.cynovio.powerworks.industry.RouteLimitedConsumer;
import com.cynovio.powerworks.overhead.OverheadWires;
import com.cynovio.powerworks.steam.SteamStationService;
import com.cynovio.powerworks.vehicle.VehicleChargerBlockEntity;
import com.cynovio.powerworks.wind.WindTurbineBlockEntity;
import com.cynovio.powerworks.wind.WindTurbineService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class PowerNetworkController {
  /**
   * Caps the distinct node positions per level per tick. Registering a new position beyond it
   * marks the whole level over limit, so that tick does no generation or transfer.
   */
  public static final int MAX_TICKING_NODES_PER_LEVEL = 4096;
  /**
   * Upper bound on solve-and-reserve rounds in reserveSelectedWork. If work reservations still
   * change after this many rounds, one last solve runs with unreserved external work suppressed,
   * and the dispatch is reported as reservation limited.
   */
  public static final int MAX_WORK_RESOLVE_ATTEMPTS = 32;
  public static final int MAX_MECHANICAL_RESOLVE_ATTEMPTS = 32;

  /**
   * Serves both as the solar generator node's throughput and as the peak handed to
   * SolarGeneration.outputPerTick.
   */
  public static final long SOLAR_PEAK_OUTPUT = 16;
  public static final long LAMP_DEMAND = 2;
  /**
   * LV cables, switches, breakers, solar collectors, outlet outputs and exporting chargers use 32.
   * HV cables, poles, masts, wind bases and overhead-span links use 512.
   */
  public static final long LV_THROUGHPUT = 32;
  public static final long HV_THROUGHPUT = 512;
  public static final long TRANSFORMER_THROUGHPUT = 256;
  /**
   * Loss rates are in parts per thousand: 5 is 0.5% for LV cable, 1 is 0.1% for HV cable and
   * masts, and 50 is 5% across a transformer link.
   */
  public static final int LV_CABLE_LOSS_PERMILLE = 5;
  public static final int HV_CABLE_LOSS_PERMILLE = 1;
  public static final int TRANSFORMER_LOSS_PERMILLE = 50;

  /**
   * Holds per-level tick state. Weak keys let an unloaded level's entry be dropped without
   * explicit removal, and clear() empties it for all levels.
   */
  private static final Map<ServerLevel, TickNodes> LEVELS = new WeakHashMap<>();
  /**
   * Sorting by packed position gives a node order that does not depend on hash-map iteration.
   * Solver ids are derived from this order (index times two), and neighbour links are added only
   * from the lower id to the higher.
   */
  private static final Comparator<PowerNodeBlockEntity> POSITION_ORDER =
      Comparator.comparingLong(node -> node.getBlockPos().asLong());
  /**
   * Returned by lastDispatch for a level that has never registered a node; tick -1 marks that no
   * pass has run.
   */
  private static final DispatchSnapshot NO_DISPATCH =
      new DispatchSnapshot(-1L, 0, false);
  /**
   * Set only for the duration of one commit call and removed in a finally block. The isCommitting
   * methods compare against it, so collaborators can tell that a commit comes from this controller
   * for the exact amount.
   */
  private static final ThreadLocal<PaidCommit> PAID_COMMIT = new ThreadLocal<>();

  private PowerNetworkController() {}

  public static void clear() {
    LEVELS.clear();
  }

  /**
   * Returns the snapshot of the last completed simulate call. A tick that skipped dispatch (over
   * limit, repeated end of tick, or a thrown failure) leaves the previous snapshot in place.
   */
  public static DispatchSnapshot lastDispatch(final ServerLevel level) {
    TickNodes pending = LEVELS.get(level);
    return pending == null ? NO_DISPATCH : pending.lastDispatch;
  }

  /**
   * tick is the game time of the pass. solverPasses counts solver runs in the reservation loop and
   * is zero when the pass stopped before reaching it. reservationLimited is true when the pass
   * failed closed or reservations did not settle.
   */
  public record DispatchSnapshot(long tick, int solverPasses, boolean reservationLimited) {}

  /**
   * Each isCommitting check passes only inside the matching commit helper. The frame must name
   * this same object by reference and the same amount, and the call must be on the server thread.
   * Example: while commitPaidWork(level, c, 40) runs, isCommittingPaidWork(c, 40) is true but
   * isCommittingPaidWork(c, 39) is false.
   */
  public static boolean isCommittingPaidWork(
      final PaidWorkConsumer consumer, final long consumed) {
    PaidCommit frame = PAID_COMMIT.get();
    return frame != null && frame.consumer() == consumer && frame.consumed() == consumed
        && frame.level().getServer().isSameThread();
  }

  public static boolean isCommittingEnergyReceived(
      final VehicleChargerBlockEntity charger, final long consumed) {
    PaidCommit frame = PAID_COMMIT.get();
    return frame != null && frame.consumer() == charger && frame.consumed() == consumed
        && frame.level().getServer().isSameThread();
  }

  public static boolean isCommittingOutletTransfer(
      final PublicOutletBlockEntity outlet, final long received) {
    PaidCommit frame = PAID_COMMIT.get();
    return frame != null && frame.consumer() == outlet && frame.consumed() == received
        && frame.level().getServer().isSameThread();
  }

  /**
   * The three commit helpers share one shape. Each refuses to run off the server thread or inside
   * another commit, installs the frame, and calls the collaborator's commit. The frame is removed
   * in finally, so an exception cannot leave behind a frame that would let later isCommitting
   * checks pass.
   */
  private static void commitOutletTransfer(final ServerLevel level,
      final PublicOutletBlockEntity outlet, final long received, final long produced) {
    if (!level.getServer().isSameThread() || PAID_COMMIT.get() != null) {
      throw new IllegalStateException("Nested or off-thread outlet commit");
    }
    PAID_COMMIT.set(new PaidCommit(level, outlet, received));
    try {
      outlet.commitPaidTransfer(received, produced);
    } finally {
      PAID_COMMIT.remove();
    }
  }

  private static void commitPaidWork(
      final ServerLevel level, final PaidWorkConsumer consumer, final long consumed) {
    if (!level.getServer().isSameThread() || PAID_COMMIT.get() != null) {
      throw new IllegalStateException("Nested or off-thread paid work commit");
    }
    PAID_COMMIT.set(new PaidCommit(level, consumer, consumed));
    try {
      consumer.commitPaidWork(consumed);
    } finally {
      PAID_COMMIT.remove();
    }
  }

  private static void commitEnergyReceived(final ServerLevel level,
      final VehicleChargerBlockEntity charger, final long consumed) {
    if (!level.getServer().isSameThread() || PAID_COMMIT.get() != null) {
      throw new IllegalStateException("Nested or off-thread vehicle charge commit");
    }
    PAID_COMMIT.set(new PaidCommit(level, charger, consumed));
    try {
      charger.commitEnergyReceived(consumed);
    } finally {
      PAID_COMMIT.remove();
    }
  }

  /**
   * consumer is typed as Object so one frame type serves paid-work consumers, vehicle chargers and
   * public outlets; comparisons against it are by reference.
   */
  private record PaidCommit(ServerLevel level, Object consumer, long consumed) {}

  /**
   * Registers a node for the current tick, creating the level's state on first use. Re-registering
   * a known position just replaces its entry, even at the cap. Only a new position beyond the cap
   * is stopped at once and flags the level. Battery-bank positions are also kept in analogBanks,
   * which outlives the tick so their analog output keeps being published.
   */
  public static void collect(final ServerLevel level, final PowerNodeBlockEntity node) {
    TickNodes pending = LEVELS.computeIfAbsent(level, ignored -> new TickNodes());
    BlockPos pos = node.getBlockPos();
    if (pending.nodes.size() >= MAX_TICKING_NODES_PER_LEVEL && !pending.nodes.containsKey(pos)) {
      pending.overLimit = true;
      failClosed(node, level.getGameTime());
      return;
    }
    pending.nodes.put(pos, node);
    if (node instanceof BatteryBankBlockEntity) {
      pending.analogBanks.add(pos.immutable());
    }
  }

  /**
   * Runs the level's pass at most once per game time. Its finally block runs on the early return
   * for an already processed tick, on the over-limit path and on a thrown failure alike. On every
   * path it publishes analog signals and clears the node map.
   */
  public static void endWorldTick(final ServerLevel level) {
    TickNodes pending = LEVELS.get(level);
    if (pending == null) {
      return;
    }
    // Collected before any check, so storage nodes registered this tick get their analog signal
    // published even when dispatch is skipped or throws.
    Set<PowerNodeBlockEntity> analogNodes = new LinkedHashSet<>();
    for (PowerNodeBlockEntity node : pending.nodes.values()) {
      if (node.getBlockState().getBlock() instanceof PowerNodeBlock && node.stationaryStorage()) {
        analogNodes.add(node);
      }
    }

    Throwable dispatchFailure = null;
    try {
      // A second endWorldTick for the same game time performs no dispatch; only the publication
      // and reset in finally run.
      if (pending.lastProcessedTick == level.getGameTime()) {
        return;
      }
      pending.lastProcessedTick = level.getGameTime();
      // Drops entries whose block entity was removed, moved to another level, unloaded, or
      // replaced at its position, so later steps see only live nodes.
      pending.nodes.values().removeIf(candidate -> !isCurrentLoadedNode(level, candidate));

      // Over the cap, every registered node is stopped. The warning is logged once per run of
      // over-limit ticks and re-armed by the first tick back within the cap.
      if (pending.overLimit) {
        for (PowerNodeBlockEntity node : pending.nodes.values()) {
          failClosed(node, level.getGameTime());
        }
        if (!pending.warned) {
          Powerworks.LOGGER.warn(
              "Powerworks paused in {}: more than {} ticking nodes; no generation or transfer",
              level.dimension().identifier(), MAX_TICKING_NODES_PER_LEVEL);
          pending.warned = true;
        }
        return;
      }
      pending.warned = false;
      pending.lastDispatch = simulate(level, pending.nodes);
    } catch (RuntimeException | Error failure) {
      dispatchFailure = failure;
      throw failure;
    } finally {
      // Publication failures are gathered rather than ending the loop, so each node still gets to
      // publish.
      Throwable publicationFailure = null;
      // Iterates a copy because entries are removed inside the loop. A remembered bank that is no
      // longer loaded is forgotten, while a loaded one is added to analogNodes even if it did not
      // register this tick.
      for (BlockPos pos : List.copyOf(pending.analogBanks)) {
        BlockEntity loaded = BatteryBankService.loaded(level, pos);
        if (loaded instanceof BatteryBankBlockEntity bank) {
          analogNodes.add(bank);
        } else {
          pending.analogBanks.remove(pos);
        }
      }
      // Banks leave analogBanks once they publish a zero signal or stop being the current loaded
      // node. Example: a bank that stops ticking while reading 5 keeps publishing at each end of
      // tick until its signal reads 0.
      for (PowerNodeBlockEntity node : analogNodes) {
        if (!isCurrentLoadedNode(level, node)) {
          pending.analogBanks.remove(node.getBlockPos());
          continue;
        }
        if (!node.stationaryStorage()) {
          continue;
        }
        try {
          int signal = node.publishAnalogOutputSignal();
          if (node instanceof BatteryBankBlockEntity && signal == 0) {
            pending.analogBanks.remove(node.getBlockPos());
          }
        } catch (RuntimeException | Error failure) {
          publicationFailure = collectFailure(publicationFailure, failure);
        }
      }
      // Clearing nodes forces every node to register again next tick; overLimit is reset so the
      // cap is judged afresh.
      pending.nodes.clear();
      pending.overLimit = false;
      // If dispatch already threw, publication errors are attached to that failure as suppressed
      // exceptions, and it keeps propagating from the catch. Otherwise the first publication
      // failure is thrown.
      if (publicationFailure != null) {
        if (dispatchFailure != null) {
          collectFailure(dispatchFailure, publicationFailure);
        } else {
          rethrowUnchecked(publicationFailure);
        }
      }
    }
  }

  /**
   * A node counts as current only if it is not removed, belongs to this level, and sits in an
   * already loaded chunk (getChunkNow does not load one). The chunk must also map its position to
   * this exact instance, and the block there must still be a PowerNodeBlock. Shifting x and z
   * right by 4 gives chunk coordinates, e.g. x = -17 maps to chunk -2.
   */
  private static boolean isCurrentLoadedNode(
      final ServerLevel level, final PowerNodeBlockEntity node) {
    if (node.isRemoved() || node.getLevel() != level) {
      return false;
    }
    BlockPos pos = node.getBlockPos();
    LevelChunk chunk =
        level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
    return chunk != null && chunk.getBlockEntities().get(pos) == node
        && chunk.getBlockState(pos).getBlock() instanceof PowerNodeBlock;
  }

  /**
   * Puts one node into a stopped state. Each matching kind is told the network stopped, breakers
   * drop their pending observation, and a turbine reports zero accepted output. Metrics are reset
   * for the tick, and the node is flagged network limited and unpowered. A node matching several
   * instanceof branches gets every matching hook.
   */
  private static void failClosed(final PowerNodeBlockEntity node, final long tick) {
    if (node instanceof CircuitBreakerBlockEntity breaker) {
      breaker.invalidateObservation();
    }
    if (node instanceof CombustionGeneratorBlockEntity generator) {
      generator.networkStopped();
    }
    if (node instanceof PaidWorkConsumer consumer) {
      consumer.networkStopped();
    }
    if (node instanceof VehicleChargerBlockEntity charger) {
      charger.networkStopped();
    }
    if (node instanceof PublicOutletBlockEntity outlet) {
      outlet.networkStopped();
    }
    if (node.windTurbine() != null) {
      // Reports that none of the turbine's output was accepted.
      node.windTurbine().onEnergyUsed(0);
    }
    node.resetMetrics(tick);
    node.setNetworkLimited(true);
    node.setPowered(false);
  }

  /**
   * Wraps the reserved dispatch with preparation and an unconditional cleanup. Battery banks are
   * prepared first, and the level stops if its network saved data is unavailable. simulateReserved
   * only queues world-visible effects into lists. The finally block then closes open work
   * reservations and runs those effects in a fixed order, collecting every failure so one
   * collaborator error does not skip the rest.
   */
  private static DispatchSnapshot simulate(
      final ServerLevel level, final Map<BlockPos, PowerNodeBlockEntity> live) {
    BatteryBankService.prepare(level, live);
    List<PowerNodeBlockEntity> physical = new ArrayList<>(live.values());
    physical.sort(POSITION_ORDER);
    if (!NetworkSavedData.get(level).available()) {
      for (PowerNodeBlockEntity node : physical) {
        failClosed(node, level.getGameTime());
      }
      return new DispatchSnapshot(level.getGameTime(), 0, true);
    }
    SteamStationService.prepare(level, physical);
    List<PowerNodeBlockEntity> changedBatteries = new ArrayList<>();
    List<Runnable> worldPublications = new ArrayList<>();
    List<Runnable> protectionPublications = new ArrayList<>();
    Throwable dispatchFailure = null;
    // If the dispatch throws, every breaker's observation is invalidated before the rethrow, so no
    // breaker keeps an observation from an aborted pass.
    try {
      return simulateReserved(level, live, physical, changedBatteries, worldPublications,
          protectionPublications);
    } catch (RuntimeException | Error failure) {
      dispatchFailure = failure;
      for (PowerNodeBlockEntity node : physical) {
        if (node instanceof CircuitBreakerBlockEntity breaker) {
          breaker.invalidateObservation();
        }
      }
      throw failure;
    } finally {
      Throwable cleanupFailure = null;
      // Reservations are closed on success and failure alike. A failure here is recorded but does
      // not prevent the publications below.
      try {
        closeWorkReservations(physical);
      } catch (RuntimeException | Error failure) {
        cleanupFailure = failure;
      }
      // World publications (lamp power and wind-turbine feedback) run before per-node publishing.
      // The list is empty when the pass ended before its metrics loop.
      for (Runnable publication : worldPublications) {
        try {
          publication.run();
        } catch (RuntimeException | Error failure) {
          cleanupFailure = collectFailure(cleanupFailure, failure);
        }
      }
      // A node's three publish hooks share one try. If the paid-work publish throws, that node's
      // charger or outlet publish is skipped, but later nodes still publish.
      for (PowerNodeBlockEntity node : physical) {
        try {
          if (node instanceof PaidWorkConsumer consumer) {
            consumer.publishPaidWork();
          }
          if (node instanceof VehicleChargerBlockEntity charger) {
            charger.publishEnergyReceived();
          }
          if (node instanceof PublicOutletBlockEntity outlet) {
            outlet.publishTransfer();
          }
        } catch (RuntimeException | Error failure) {
          cleanupFailure = collectFailure(cleanupFailure, failure);
        }
      }
      // setChanged is deferred to here, so batteries whose stored energy was committed are marked
      // dirty only after the pass.
      for (PowerNodeBlockEntity node : changedBatteries) {
        try {
          node.setChanged();
        } catch (RuntimeException | Error failure) {
          cleanupFailure = collectFailure(cleanupFailure, failure);
        }
      }
      // abortOffer sits in a nested finally, so every generator and charger offer is withdrawn
      // even when publishing its energy use throws.
      for (PowerNodeBlockEntity node : physical) {
        try {
          if (node instanceof CombustionGeneratorBlockEntity generator) {
            generator.publishEnergyUsed();
          }
          if (node instanceof VehicleChargerBlockEntity charger) {
            charger.publishEnergyUsed();
          }
        } catch (RuntimeException | Error failure) {
          cleanupFailure = collectFailure(cleanupFailure, failure);
        } finally {
          try {
            if (node instanceof CombustionGeneratorBlockEntity generator) {
              generator.abortOffer();
            }
            if (node instanceof VehicleChargerBlockEntity charger) {
              charger.abortOffer();
            }
          } catch (RuntimeException | Error failure) {
            cleanupFailure = collectFailure(cleanupFailure, failure);
          }
        }
      }
      // Breaker observations are applied only after a pass with no dispatch or cleanup failure. On
      // the first failing publication, all breakers are invalidated and the remaining observations
      // are discarded, so breakers are left with none rather than a partial set.
      if (dispatchFailure == null && cleanupFailure == null) {
        for (Runnable publication : protectionPublications) {
          try {
            publication.run();
          } catch (RuntimeException | Error failure) {
            cleanupFailure = collectFailure(cleanupFailure, failure);
            for (PowerNodeBlockEntity node : physical) {
              if (node instanceof CircuitBreakerBlockEntity breaker) {
                breaker.invalidateObservation();
              }
            }
            break;
          }
        }
      } else {
        for (PowerNodeBlockEntity node : physical) {
          if (node instanceof CircuitBreakerBlockEntity breaker) {
            breaker.invalidateObservation();
          }
        }
      }
      // Every charger's garage-controller commit is finished with a flag. The flag is true only
      // when neither the dispatch nor any cleanup step failed, including the protection
      // publications above.
      for (PowerNodeBlockEntity node : physical) {
        if (node instanceof VehicleChargerBlockEntity charger) {
          charger.finishGarageControllerCommit(
              dispatchFailure == null && cleanupFailure == null);
        }
      }
      if (cleanupFailure != null) {
        if (dispatchFailure != null) {
          collectFailure(dispatchFailure, cleanupFailure);
        } else {
          rethrowUnchecked(cleanupFailure);
        }
      }
    }
  }

  /**
   * Builds the solver graph, solves it through reserveSelectedWork and commits the result,
   * returning early with a limited snapshot whenever a check fails. Before building, it snapshots
   * bindings, block states, switch and breaker gates, storage levels and battery-bank membership,
   * so it can verify after solving that none changed. World-visible effects go into the two
   * publication lists for simulate to run, and batteries whose storage changed go into
   * changedBatteries.
   */
  private static DispatchSnapshot simulateReserved(
      final ServerLevel level,
      final Map<BlockPos, PowerNodeBlockEntity> live,
      final List<PowerNodeBlockEntity> physical,
      final List<PowerNodeBlockEntity> changedBatteries,
      final List<Runnable> worldPublications,
      final List<Runnable> protectionPublications) {
    // Reserves room for two solver nodes per physical node, since outlets, transformers and solar
    // panels each take an input and an output id.
    List<DistributionSolver.Node> nodes = new ArrayList<>(physical.size() * 2);
    List<DistributionSolver.Link> links = new ArrayList<>();
    Map<BlockPos, Ports> ports = new HashMap<>();
    Map<BlockPos, Long> consumerDemands = new HashMap<>();
    Map<java.util.UUID, Long> vehicleGroups = new HashMap<>();
    Map<Long, Long> exclusiveConsumers = new HashMap<>();
    Set<Long> partialConsumers = new HashSet<>();
    Set<Long> vehicleExportSources = new HashSet<>();
    Set<Long> vehicleChargeConsumers = new HashSet<>();
    Set<Long> deferredGenerators = new HashSet<>();
    NetworkRegistry accessRegistry = NetworkSavedData.get(level).registry();
    long accessRevision = accessRegistry.revision();
    Map<Long, java.util.UUID> networkBindings = new HashMap<>();
    Map<PowerNodeBlockEntity, NetworkBinding> bindingSnapshot = new HashMap<>();
    boolean automaticBackup = physical.stream().anyMatch(
        n -> n instanceof CombustionGeneratorBlockEntity generator && generator.deferGeneration());
    Map<PowerNodeBlockEntity, BlockState>
        topologySnapshot = new HashMap<>();
    Map<EnergySwitchBlockEntity, EnergySwitchBlockEntity.GateSnapshot> switchSnapshots =
        new HashMap<>();
    Map<CircuitBreakerBlockEntity, CircuitBreakerBlockEntity.GateSnapshot>
        breakerSnapshots = new HashMap<>();
    Map<PowerNodeBlockEntity, Long> storageSnapshot = new HashMap<>();
    Map<BatteryBankBlockEntity, BatteryBankStorage.Snapshot> bankSnapshots =
        new HashMap<>();
    Map<BatteryBankBlockEntity, Long> bankRevisions = new HashMap<>();
    for (PowerNodeBlockEntity node : physical) {
      bindingSnapshot.put(node, node.networkBinding());
      topologySnapshot.put(node, node.getBlockState());
      if (node instanceof EnergySwitchBlockEntity energySwitch) {
        switchSnapshots.put(energySwitch, energySwitch.snapshotGate());
      }
      if (node instanceof CircuitBreakerBlockEntity breaker) {
        breakerSnapshots.put(breaker, breaker.snapshotGate());
      }
      if (node.stationaryStorage() && node.storage().available()) {
        storageSnapshot.put(node, node.storage().stored());
      }
      if (node instanceof BatteryBankBlockEntity bank) {
        bankRevisions.put(bank, bank.membershipRevision());
        if (bank.storage().available()) {
          bankSnapshots.put(bank, ((BatteryBankStorage) bank.storage()).snapshot());
        }
      }
    }
    long tick = level.getGameTime();
    PublicChargingState publicCharging = NetworkSavedData.get(level).publicCharging();
    long publicRevision = publicCharging.revision();
    // Quotas are keyed by the server tick counter read as unsigned. A counter that wrapped to -1
    // as an int becomes 4294967295, never a negative key.
    long quotaTick = Integer.toUnsignedLong(level.getServer().getTickCount());
    Map<java.util.UUID, Map<Long, java.util.UUID>> publicRecipients = new HashMap<>();

    // The node at sorted index i owns solver id 2i as its input and 2i+1 as its output when it has
    // one; single-port nodes use 2i for both. Example: index 2 gets ids 4 and 5. Every node's
    // metrics and limited flag are reset here before its role is modelled.
    for (int index = 0; index < physical.size(); index++) {
      PowerNodeBlockEntity node = physical.get(index);
      node.resetMetrics(tick);
      node.setNetworkLimited(false);
      PowerNodeBlock block = (PowerNodeBlock) node.getBlockState().getBlock();
      long input = index * 2L;
      // The access network is bound to the input id. Transformers and solar panels bind their
      // output id to the same network, while an outlet's output is bound to the customer's network
      // instead.
      java.util.UUID network = NetworkAccessService.network(accessRegistry, node);
      if (network != null) {
        networkBindings.put(input, network);
        if (block.transformer() || block.solar()) {
          networkBindings.put(input + 1, network);
        }
      }
      // A public outlet is a consumer on its input, capped by the quote's input limit, plus a
      // separate LV generator on its output offering at most the quote's output limit. The split
      // lets the output sit on the customer's network while the input draws from the provider's.
      // Its recipient is grouped under the provider network only when it can draw and the outlet
      // is bound.
      if (node instanceof PublicOutletBlockEntity outlet) {
        long output = input + 1;
        PublicOutletAccount.Quote quote = outlet.prepareTransfer();
        java.util.UUID customer = outlet.recipientNetwork();
        if (customer != null) {
          networkBindings.put(output, customer);
        }
        nodes.add(DistributionSolver.Node.consumer(
            input, VoltageTier.LV, Long.MAX_VALUE, quote.inputLimit()));
        nodes.add(DistributionSolver.Node.generator(
            output, VoltageTier.LV, LV_THROUGHPUT, quote.outputLimit()));
        partialConsumers.add(input);
        if (quote.inputLimit() > 0 && network != null) {
          publicRecipients.computeIfAbsent(network, ignored -> new HashMap<>())
              .put(input, outlet.publicRecipient());
        }
        consumerDemands.put(node.getBlockPos(), quote.inputLimit());
        ports.put(node.getBlockPos(), new Ports(input, output, VoltageTier.LV, VoltageTier.LV));
      } else if (block.transformer()) {
        long output = input + 1;
        VoltageTier outputTier =
            block.tier() == VoltageTier.LV ? VoltageTier.HV : VoltageTier.LV;
        // The voltage boundary sits between the two coupled conductors.
        nodes.add(DistributionSolver.Node.conductor(
            input, block.tier(), TRANSFORMER_THROUGHPUT, 0));
        nodes.add(DistributionSolver.Node.conductor(
            output, outputTier, TRANSFORMER_THROUGHPUT, 0));
        links.add(DistributionSolver.Link.transformer(
            input, output, TRANSFORMER_THROUGHPUT, TRANSFORMER_LOSS_PERMILLE));
        ports.put(node.getBlockPos(), new Ports(input, output, block.tier(), outputTier));
      } else if (block.solar()) {
        long collector = input + 1;
        nodes.add(DistributionSolver.Node.generator(
            input, VoltageTier.LV, SOLAR_PEAK_OUTPUT, solarOutput(level, node)));
        nodes.add(DistributionSolver.Node.conductor(collector, VoltageTier.LV, LV_THROUGHPUT, 0));
        links.add(DistributionSolver.Link.standard(input, collector));
        ports.put(node.getBlockPos(), new Ports(input, collector, VoltageTier.LV, VoltageTier.LV));
      } else if (block.kind() == PowerNodeBlock.Kind.WIND_BASE) {
        WindTurbineBlockEntity turbine =
            WindTurbineBlockEntity.findAtBase(level, node.getBlockPos());
        node.setWindTurbine(turbine,
            WindTurbineService.statusAtBase(level, node.getBlockPos()).name());
        nodes.add(DistributionSolver.Node.generator(input, VoltageTier.HV, HV_THROUGHPUT,
            turbine == null ? 0 : turbine.outputPerTick()));
        ports.put(node.getBlockPos(), new Ports(input, input, VoltageTier.HV, VoltageTier.HV));
      } else if (node instanceof CombustionGeneratorBlockEntity generator) {
        boolean deferred = generator.deferGeneration();
        if (deferred) {
          deferredGenerators.add(input);
        }
        nodes.add(DistributionSolver.Node.generator(
            input, block.tier(), generator.maxOutput(),
            deferred ? 0 : generator.prepareOffer()));
        ports.put(node.getBlockPos(), new Ports(input, input, block.tier(), block.tier()));
      } else {
        DistributionSolver.Node ordinary;
        if (node instanceof VehicleChargerBlockEntity charger) {
          // An exporting charger becomes a battery whose stored amount and capacity both equal its
          // prepared offer, so the solver sees exactly what the vehicle offered.
          if (charger.exporting()) {
            long offered = charger.prepareOffer();
            ordinary = DistributionSolver.Node.battery(
                input, block.tier(), LV_THROUGHPUT, offered, offered, 0L, LV_THROUGHPUT);
            vehicleExportSources.add(input);
          } else {
            // An importing charger is a partial consumer. With positive demand it also joins an
            // exclusive group per target vehicle, numbered by first appearance in position order.
            // Chargers aimed at vehicles A, A, B get groups 0, 0, 1, because size() is read before
            // the new key is stored.
            ordinary = DistributionSolver.Node.consumer(
                input, block.tier(), Long.MAX_VALUE, charger.prepareDemand());
            if (ordinary.demand() > 0 && charger.publicRecipient() != null && network != null) {
              publicRecipients.computeIfAbsent(network, ignored -> new HashMap<>())
                  .put(input, charger.publicRecipient());
            }
            partialConsumers.add(input);
            vehicleChargeConsumers.add(input);
            if (ordinary.demand() > 0) {
              long group = vehicleGroups.computeIfAbsent(
                  charger.targetVehicleId(), ignored -> (long) vehicleGroups.size());
              exclusiveConsumers.put(input, group);
            }
          }
        } else {
          ordinary = ordinaryNode(level, node, input, block.tier());
        }
        nodes.add(ordinary);
        consumerDemands.put(node.getBlockPos(), ordinary.demand());
        ports.put(node.getBlockPos(), new Ports(input, input, block.tier(), block.tier()));
      }
    }

    // automaticBackup and deferredGenerators both come from deferGeneration, read before the loop
    // and during it. Deferred generators without automatic backup mean the answer changed
    // mid-build, so the whole level stops.
    if (!automaticBackup && !deferredGenerators.isEmpty()) {
      for (PowerNodeBlockEntity node : physical) {
        failClosed(node, tick);
      }
      return new DispatchSnapshot(tick, 0, true);
    }

    // Each adjacent pair is visited from both sides, but only the side with the smaller input id
    // adds a link, so a face pair yields at most one link. A link needs a port on both faces,
    // permission between their bindings and equal tiers. An HV port facing an LV port stays
    // unconnected.
    for (PowerNodeBlockEntity node : physical) {
      Ports ownPorts = ports.get(node.getBlockPos());
      for (Direction direction : Direction.values()) {
        PowerNodeBlockEntity neighbour = live.get(node.getBlockPos().relative(direction));
        if (neighbour == null || !solarJoinAllowed(node, neighbour, direction)) {
          continue;
        }
        Ports otherPorts = ports.get(neighbour.getBlockPos());
        if (ownPorts.input() >= otherPorts.input()) {
          continue;
        }
        Port source = facePort(node, ownPorts, direction);
        Port target = facePort(neighbour, otherPorts, direction.getOpposite());
        if (source != null && target != null && accessRegistry.allowsConnection(
            networkBindings.get(source.id()), networkBindings.get(target.id())) && source != null
            && target != null && source.tier() == target.tier()) {
          links.add(DistributionSolver.Link.standard(source.id(), target.id()));
        }
      }
    }
    // Each overhead span becomes an extra conductor node, with ids continuing after the last
    // node's pair; with 3 physical nodes the first span gets id 6. The span links to both
    // endpoints' input ports at HV throughput.
    Map<Long, OverheadWires.Span> aerial = new HashMap<>();
    Set<BlockPos> wireLimited = new HashSet<>();
    // Never split a span internally; adjacent pair or no pair is a discrete delivery contract.
    long nextAerialId = physical.size() * 2L;
    for (OverheadWires.Span span : OverheadWires.spans(level, live)) {
      if (!accessRegistry.allowsConnection(
          networkBindings.get(ports.get(span.first().getBlockPos()).input()),
          networkBindings.get(ports.get(span.second().getBlockPos()).input()))) {
        continue;
      }
      // A span needs one more node and two links. If either solver limit would be exceeded, the
      // span is skipped and both endpoints are later reported as network limited.
      if (nodes.size() >= DistributionSolver.MAX_NODES
          || links.size() + 2 > DistributionSolver.MAX_LINKS) {
        wireLimited.add(span.first().getBlockPos());
        wireLimited.add(span.second().getBlockPos());
        continue;
      }
      long id = nextAerialId++;
      nodes.add(span.wire().conductor(id));
      links.add(DistributionSolver.Link.standard(
          ports.get(span.first().getBlockPos()).input(), id, HV_THROUGHPUT));
      links.add(DistributionSolver.Link.standard(
          id, ports.get(span.second().getBlockPos()).input(), HV_THROUGHPUT));
      aerial.put(id, span);
    }

    // Every charging vehicle consumer is forbidden from drawing on every exporting charger, so
    // energy from one vehicle cannot be routed into another.
    Map<Long, Set<Long>> forbiddenSources = new HashMap<>();
    if (!vehicleExportSources.isEmpty()) {
      Set<Long> sources = Set.copyOf(vehicleExportSources);
      for (long sink : vehicleChargeConsumers) {
        forbiddenSources.put(sink, sources);
      }
    }
    // If access rules changed while the graph was built, the bindings just used may no longer
    // hold, so the level stops for this tick.
    if (accessRegistry.revision() != accessRevision) {
      for (PowerNodeBlockEntity node : physical) {
        failClosed(node, tick);
      }
      return new DispatchSnapshot(tick, 0, true);
    }
    // The authorizer plan captures access for the current node list. An IllegalArgumentException
    // from it is treated as a limit and stops the level.
    NetworkRouteAuthorizer.Plan access;
    try {
      access = NetworkRouteAuthorizer.prepare(
          accessRegistry, nodes, networkBindings, forbiddenSources);
    } catch (IllegalArgumentException limit) {
      for (PowerNodeBlockEntity node : physical) {
        failClosed(node, tick);
      }
      return new DispatchSnapshot(tick, 0, true);
    }
    // With automatic backup, each deferred generator picks a backup battery from the graph. A
    // battery is eligible only on the generator's network, with bindings sharing an owner, and
    // when the plan does not forbid the generator as its charging source. The selector's status
    // sets the backup context, with LIMITED treated like UNREACHABLE, and the generator node is
    // rebuilt with its fresh offer. Because the node list changed, the plan is checked for
    // currency and prepared again.
    if (automaticBackup) {
      try {
        BackupBatterySelector.Graph backupGraph = new BackupBatterySelector.Graph(nodes, links);
        // Maps solver id to list position, so a generator node can be replaced in place.
        Map<Long, Integer> sourceIndices = new HashMap<>();
        for (int index = 0; index < nodes.size(); index++) {
          sourceIndices.put(nodes.get(index).id(), index);
        }
        java.util.Map<Long, PowerNodeBlockEntity> batteries = new java.util.HashMap<>();
        for (PowerNodeBlockEntity node : physical) {
          if (node.stationaryStorage() && node.storage().available()) {
            batteries.put(ports.get(node.getBlockPos()).input(), node);
          }
        }
        for (PowerNodeBlockEntity node : physical) {
          long id = ports.get(node.getBlockPos()).input();
          if (node instanceof CombustionGeneratorBlockEntity generator
              && deferredGenerators.contains(id)) {
            // A generator that stopped deferring since the build skips backup evaluation but still
            // has its node replaced with its current offer.
            if (generator.deferGeneration()) {
              java.util.Set<Long> eligible = new java.util.HashSet<>();
              java.util.UUID ownNetwork = networkBindings.get(id);
              for (java.util.Map.Entry<Long, PowerNodeBlockEntity> entry : batteries.entrySet()) {
                NetworkBinding binding = entry.getValue().networkBinding();
                if (ownNetwork != null && ownNetwork.equals(networkBindings.get(entry.getKey()))
                    && node.networkBinding() != null && binding != null
                    && node.networkBinding().owner().equals(binding.owner())
                    && !access.forbiddenChargingSources()
                        .getOrDefault(entry.getKey(), java.util.Set.of())
                        .contains(id)) {
                  eligible.add(entry.getKey());
                }
              }
              BackupBatterySelector.Selection selection = backupGraph.select(id, eligible);
              generator.evaluateBackupContext(
                  selection.batteryId() == null ? null : batteries.get(selection.batteryId()),
                  switch (selection.status()) {
                    case AVAILABLE -> CoalBackupControl.Context.AVAILABLE;
                    case MISSING -> CoalBackupControl.Context.MISSING;
                    case AMBIGUOUS -> CoalBackupControl.Context.AMBIGUOUS;
                    case UNREACHABLE, LIMITED -> CoalBackupControl.Context.UNREACHABLE;
                  });
            }
            int graphIndex = sourceIndices.get(id);
            DistributionSolver.Node previous = nodes.get(graphIndex);
            nodes.set(graphIndex, DistributionSolver.Node.generator(
                id, previous.tier(), previous.throughput(), generator.prepareOffer()));
          }
        }
        access.requireCurrent();
        access = NetworkRouteAuthorizer.prepare(
            accessRegistry, nodes, networkBindings, forbiddenSources);
      } catch (SecurityException | IllegalArgumentException changed) {
        for (PowerNodeBlockEntity node : physical) {
          failClosed(node, tick);
        }
        return new DispatchSnapshot(tick, 0, true);
      }
    }
    // Consumers limited to reachable supply report a route demand, and the solver computes a
    // budget per request. Each consumer trims its demand to its budget, and its node and displayed
    // demand are replaced. The plan is then verified and rebuilt for the changed demands, stopping
    // the level if access changed.
    Map<Long, Long> routeRequests = new HashMap<>();
    for (PowerNodeBlockEntity node : physical) {
      if (node instanceof RouteLimitedConsumer consumer
          && consumer.preparedRouteDemand() > 0) {
        routeRequests.put(ports.get(node.getBlockPos()).input(), consumer.preparedRouteDemand());
      }
    }
    if (!routeRequests.isEmpty()) {
      try {
        Map<Long, Long> routeBudgets = DistributionSolver.routeBudgets(nodes, links,
            routeRequests, access.forbiddenSources(), deferredGenerators);
        Map<Long, Integer> nodeIndices = new HashMap<>();
        for (int index = 0; index < nodes.size(); index++) {
          nodeIndices.put(nodes.get(index).id(), index);
        }
        for (PowerNodeBlockEntity node : physical) {
          long id = ports.get(node.getBlockPos()).input();
          if (node instanceof RouteLimitedConsumer consumer && routeRequests.containsKey(id)) {
            long demand = consumer.limitDemandToRoute(routeBudgets.get(id));
            int index = nodeIndices.get(id);
            DistributionSolver.Node previous = nodes.get(index);
            nodes.set(index, DistributionSolver.Node.consumer(
                id, previous.tier(), previous.throughput(), demand));
            consumerDemands.put(node.getBlockPos(), demand);
          }
        }
        access.requireCurrent();
        access = NetworkRouteAuthorizer.prepare(
            accessRegistry, nodes, networkBindings, forbiddenSources);
      } catch (SecurityException | IllegalArgumentException changed) {
        for (PowerNodeBlockEntity node : physical) {
          failClosed(node, tick);
        }
        return new DispatchSnapshot(tick, 0, true);
      }
    }
    // Groups are built per provider network in UUID order, so their order is deterministic. A
    // group's sources are the provider's generator and battery nodes other than exporting
    // chargers. Each battery gets a floor from the policy's reserve for its capacity. Per-owner
    // limits and the provider total come from the quota remaining at quotaTick.
    List<PublicChargingGroup> publicGroups = new ArrayList<>();
    for (Map.Entry<java.util.UUID, Map<Long, java.util.UUID>> entry :
        publicRecipients.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
      java.util.UUID provider = entry.getKey();
      PublicChargingPolicy policy = publicCharging.policy(provider);
      Set<Long> sources = new HashSet<>();
      Map<Long, Long> floors = new HashMap<>();
      for (DistributionSolver.Node source : nodes) {
        if (provider.equals(networkBindings.get(source.id()))
            && !vehicleExportSources.contains(source.id())) {
          if (source.kind() == DistributionSolver.Kind.GENERATOR
              || source.kind() == DistributionSolver.Kind.BATTERY) {
            sources.add(source.id());
          }
          if (source.kind() == DistributionSolver.Kind.BATTERY) {
            floors.put(source.id(), policy.reserve(source.capacity()));
          }
        }
      }
      Map<java.util.UUID, Long> limits = new HashMap<>();
      for (java.util.UUID owner : entry.getValue().values()) {
        limits.put(owner, publicCharging.remaining(quotaTick, provider, owner));
      }
      publicGroups.add(new PublicChargingGroup(entry.getValue(), sources, floors,
          publicCharging.remaining(quotaTick, provider), limits));
    }

    // An access, argument or state failure while reserving paid work stops the level, closing
    // reservations first.
    Dispatch dispatch;
    try {
      dispatch = reserveSelectedWork(nodes, links, tick, partialConsumers, exclusiveConsumers,
          access, physical, ports, publicGroups, deferredGenerators, consumerDemands);
    } catch (SecurityException | IllegalArgumentException | IllegalStateException revoked) {
      failClosedSelection(physical, tick);
      return new DispatchSnapshot(tick, 0, true);
    }
    DistributionSolver.Result result = dispatch.result();
    access = dispatch.access();
    // Each battery bank turns its solved stored amount, charge and discharge into a settlement
    // against the snapshot taken before solving. A null settlement stops the pass, keeping the
    // solver pass count in the snapshot.
    Map<BatteryBankBlockEntity, BatteryBankStorage.Reservation> bankSettlements =
        new HashMap<>();
    for (Map.Entry<BatteryBankBlockEntity, BatteryBankStorage.Snapshot> entry :
        bankSnapshots.entrySet()) {
      BatteryBankBlockEntity bank = entry.getKey();
      long id = ports.get(bank.getBlockPos()).input();
      DistributionSolver.Flow flow = result.flows().get(id);
      BatteryBankStorage.Reservation settlement = bank.prepareSettlement(entry.getValue(),
          result.batteryStored().get(id), flow.charged(), flow.discharged());
      if (settlement == null) {
        failClosedSelection(physical, tick);
        return new DispatchSnapshot(tick, dispatch.solverPasses(), true);
      }
      bankSettlements.put(bank, settlement);
    }
    // First validation round, before anything is committed: each collaborator checks that it can
    // accept its solved amount, and a rejection stops the level. Generators check output, paid
    // consumers and importing chargers check consumption, exporting chargers check discharge, and
    // outlets check both sides.
    for (PowerNodeBlockEntity node : physical) {
      if (node instanceof CombustionGeneratorBlockEntity generator) {
        long id = ports.get(node.getBlockPos()).input();
        try {
          generator.validateEnergyUsed(result.flows().get(id).output());
        } catch (IllegalStateException | SecurityException changed) {
          failClosedSelection(physical, tick);
          return new DispatchSnapshot(tick, dispatch.solverPasses(), true);
        }
      }
      if (node instanceof PaidWorkConsumer consumer) {
        try {
          consumer.validateEnergyReceived(result.flows()
              .get(ports.get(node.getBlockPos()).input()).consumed());
        } catch (IllegalStateException | SecurityException changed) {
          failClosedSelection(physical, tick);
          return new DispatchSnapshot(tick, dispatch.solverPasses(), true);
        }
      }
      if (node instanceof VehicleChargerBlockEntity charger) {
        DistributionSolver.Flow flow = result.flows().get(ports.get(node.getBlockPos()).input());
        try {
          if (charger.exporting()) {
            charger.validateEnergyUsed(flow.discharged());
          } else {
            charger.validateEnergyReceived(flow.consumed());
          }
        } catch (IllegalStateException | SecurityException changed) {
          failClosedSelection(physical, tick);
          return new DispatchSnapshot(tick, dispatch.solverPasses(), true);
        }
      }
      if (node instanceof PublicOutletBlockEntity outlet) {
        Ports pair = ports.get(node.getBlockPos());
        try {
          outlet.validateTransfer(result.flows().get(pair.input()).consumed(),
              result.flows().get(pair.output()).output());
        } catch (IllegalStateException | SecurityException changed) {
          failClosedSelection(physical, tick);
          return new DispatchSnapshot(tick, dispatch.solverPasses(), true);
        }
      }
      if (!node.stationaryStorage()) {
        continue;
      }
      // capacity counts as 0 when storage is unavailable, so any positive solved amount for such a
      // node fails the range check.
      long stored = result.batteryStored().get(ports.get(node.getBlockPos()).input());
      long capacity = node.storage().available() ? node.storage().capacity() : 0;
      if (stored < 0 || stored > capacity) {
        // A bad solver result must abort before any world collaborator can observe it.
        throw new IllegalStateException("Invalid solver battery state");
      }
    }

    // Authority checks clear a single flag instead of returning at the first failure, then stop
    // the level once. The public-charging revision, the access plan and node identity are checked
    // both before and after the other checks, so a change made while those checks run is still
    // caught.
    boolean authorityCurrent = true;
    if (publicCharging.revision() != publicRevision) {
      authorityCurrent = false;
    }
    try {
      access.requireCurrent();
    } catch (SecurityException revoked) {
      authorityCurrent = false;
    }
    for (PowerNodeBlockEntity node : physical) {
      if (!isCurrentLoadedNode(level, node)
          || !Objects.equals(bindingSnapshot.get(node), node.networkBinding())) {
        authorityCurrent = false;
      }
      // Block-state changes matter for battery banks, and for every node when a deferred generator
      // exists, since backup selection was made on the graph built from those states.
      if ((!deferredGenerators.isEmpty() || node instanceof BatteryBankBlockEntity)
          && !topologySnapshot.get(node).equals(node.getBlockState())) {
        authorityCurrent = false;
      }
      // Chargers confirm that the solved amount is still permitted, using discharge when exporting
      // and consumption when importing.
      if (node instanceof VehicleChargerBlockEntity charger) {
        DistributionSolver.Flow flow = result.flows().get(ports.get(node.getBlockPos()).input());
        try {
          charger.validateAccessSelection(
              charger.exporting() ? flow.discharged() : flow.consumed());
        } catch (SecurityException revoked) {
          authorityCurrent = false;
        }
      }
      if (node instanceof PublicOutletBlockEntity outlet) {
        Ports pair = ports.get(node.getBlockPos());
        try {
          outlet.validateTransfer(result.flows().get(pair.input()).consumed(),
              result.flows().get(pair.output()).output());
        } catch (IllegalStateException | SecurityException changed) {
          authorityCurrent = false;
        }
      }
    }
    // Storage must still hold exactly the amount snapshotted before solving; a battery changed by
    // anything else this tick invalidates the solve. Generators re-validate their output.
    for (PowerNodeBlockEntity node : physical) {
      if (node.stationaryStorage() && storageSnapshot.containsKey(node)
          && (!node.storage().available()
          || storageSnapshot.get(node) != node.storage().stored())) {
        authorityCurrent = false;
      }
      long id = ports.get(node.getBlockPos()).input();
      if (node instanceof CombustionGeneratorBlockEntity generator) {
        try {
          generator.validateEnergyUsed(result.flows().get(id).output());
        } catch (IllegalStateException | SecurityException changed) {
          authorityCurrent = false;
        }
      }
    }
    // Chargers confirm their prepared assembly is still current for the solved amount.
    for (PowerNodeBlockEntity node : physical) {
      if (node instanceof VehicleChargerBlockEntity charger) {
        DistributionSolver.Flow flow = result.flows().get(ports.get(node.getBlockPos()).input());
        if (!charger.preparedAssemblyCurrent(
            charger.exporting() ? flow.discharged() : flow.consumed())) {
          authorityCurrent = false;
        }
      }
    }
    // A bank whose membership revision moved has changed shape since the snapshot. A bank with a
    // settlement must still validate it, and one without a settlement fails if its storage has
    // since become available.
    for (Map.Entry<BatteryBankBlockEntity, Long> entry : bankRevisions.entrySet()) {
      BatteryBankBlockEntity bank = entry.getKey();
      if (entry.getValue() != bank.membershipRevision()) {
        authorityCurrent = false;
      }
      BatteryBankStorage.Reservation settlement = bankSettlements.get(bank);
      if (settlement != null ? !settlement.validate() : bank.storage().available()) {
        authorityCurrent = false;
      }
    }
    // Switch and breaker gates must still be in the state seen when ports were chosen; otherwise
    // links used by the solve may no longer exist.
    for (Map.Entry<EnergySwitchBlockEntity, EnergySwitchBlockEntity.GateSnapshot> entry :
        switchSnapshots.entrySet()) {
      if (!entry.getKey().gateSnapshotUnchanged(entry.getValue())) {
        authorityCurrent = false;
      }
    }
    for (Map.Entry<CircuitBreakerBlockEntity, CircuitBreakerBlockEntity.GateSnapshot> entry :
        breakerSnapshots.entrySet()) {
      if (!entry.getKey().gateSnapshotUnchanged(entry.getValue())) {
        authorityCurrent = false;
      }
    }
    // Paid consumers run a pure validation of the consumed amount, and node identity and binding
    // are checked a second time.
    for (PowerNodeBlockEntity node : physical) {
      if (node instanceof PaidWorkConsumer consumer
          && !consumer.validatePaidWorkPure(result.flows()
              .get(ports.get(node.getBlockPos()).input()).consumed())) {
        authorityCurrent = false;
      }
      if (!isCurrentLoadedNode(level, node)
          || !Objects.equals(bindingSnapshot.get(node), node.networkBinding())) {
        authorityCurrent = false;
      }
    }
    if (publicCharging.revision() != publicRevision) {
      authorityCurrent = false;
    }
    try {
      access.requireCurrent();
    } catch (SecurityException revoked) {
      authorityCurrent = false;
    }
    // A single failed authority check stops the level with nothing committed.
    if (!authorityCurrent) {
      failClosedSelection(physical, tick);
      return new DispatchSnapshot(tick, dispatch.solverPasses(), true);
    }
    // Debits are summed per provider, then per recipient owner, across their consumer ids using
    // throughputUsed. Two chargers of one owner using 20 and 12 debit 32. addExact throws
    // ArithmeticException on overflow instead of wrapping.
    Map<java.util.UUID, Map<java.util.UUID, Long>> publicDebits = new HashMap<>();
    for (Map.Entry<java.util.UUID, Map<Long, java.util.UUID>> service : publicRecipients.entrySet()) {
      Map<java.util.UUID, Long> owners = new HashMap<>();
      service.getValue().forEach((id, owner) -> owners.merge(owner,
          result.flows().get(id).throughputUsed(), Math::addExact));
      publicDebits.put(service.getKey(), owners);
    }
    // Chargers enter their garage-controller commit before the quota debit; simulate's finally
    // closes it for each charger with the outcome.
    for (PowerNodeBlockEntity node : physical) {
      if (node instanceof VehicleChargerBlockEntity charger) {
        charger.beginGarageControllerCommit();
      }
    }
    // The debit is checked against the revision read before solving. A rejected debit stops the
    // level before any energy is committed.
    try {
      publicCharging.debit(quotaTick, publicRevision, publicDebits);
    } catch (SecurityException | IllegalArgumentException invalid) {
      failClosedSelection(physical, tick);
      return new DispatchSnapshot(tick, dispatch.solverPasses(), true);
    }
    // Commit order: generator and exporting-charger use first, then battery storage, then outlet
    // transfers. Paid work and vehicle charging follow inside paid-commit frames, then wire-loss
    // records and energy-received notices.
    for (PowerNodeBlockEntity node : physical) {
      if (node instanceof CombustionGeneratorBlockEntity generator) {
        generator.commitEnergyUsed(
            result.flows().get(ports.get(node.getBlockPos()).input()).output());
      }
      if (node instanceof VehicleChargerBlockEntity charger && charger.exporting()) {
        charger.commitEnergyUsed(result.flows().get(ports.get(node.getBlockPos()).input())
            .discharged());
      }
    }
    // Banks commit their settlement and report which member nodes changed. Plain battery nodes are
    // restored to the solved amount only when it differs, and only changed nodes are queued for
    // setChanged.
    for (PowerNodeBlockEntity node : physical) {
      if (node instanceof BatteryBankBlockEntity bank) {
        BatteryBankStorage.Reservation settlement = bankSettlements.get(bank);
        if (settlement != null) {
          changedBatteries.addAll(bank.changedNodes(settlement.commitQuietly()));
        }
        continue;
      }
      if (node.kind() != PowerNodeBlock.Kind.BATTERY) {
        continue;
      }
      long stored = result.batteryStored().get(ports.get(node.getBlockPos()).input());
      if (stored != node.energy().stored()) {
        node.energy().restoreStored(stored);
        changedBatteries.add(node);
      }
    }
    for (PowerNodeBlockEntity node : physical) {
      if (node instanceof PublicOutletBlockEntity outlet) {
        Ports pair = ports.get(node.getBlockPos());
        commitOutletTransfer(level, outlet, result.flows().get(pair.input()).consumed(),
            result.flows().get(pair.output()).output());
      }
    }
    for (PowerNodeBlockEntity node : physical) {
      long consumed = result.flows().get(ports.get(node.getBlockPos()).input()).consumed();
      if (node instanceof PaidWorkConsumer consumer) {
        commitPaidWork(level, consumer, consumed);
      }
      if (node instanceof VehicleChargerBlockEntity charger && !charger.exporting()) {
        commitEnergyReceived(level, charger, consumed);
      }
    }
    // A span's loss is its conductor node's lost amount and is recorded on both endpoints.
    for (Map.Entry<Long, OverheadWires.Span> entry : aerial.entrySet()) {
      long loss = result.flows().get(entry.getKey()).lost();
      entry.getValue().first().recordWire(loss);
      entry.getValue().second().recordWire(loss);
    }
    for (PowerNodeBlockEntity node : physical) {
      if (node instanceof PaidWorkConsumer consumer) {
        consumer.onEnergyReceived(result.flows().get(ports.get(node.getBlockPos()).input())
            .consumed());
      }
    }

    // Final per-node results pass. Lamp power and turbine feedback are queued for simulate rather
    // than applied here.
    for (PowerNodeBlockEntity node : physical) {
      Ports pair = ports.get(node.getBlockPos());
      node.setNetworkLimited(result.searchLimited() || dispatch.reservationLimited()
          || wireLimited.contains(node.getBlockPos()));
      DistributionSolver.Flow input = result.flows().get(pair.input());
      DistributionSolver.Flow output = result.flows().get(pair.output());
      PowerNodeBlock block = (PowerNodeBlock) node.getBlockState().getBlock();
      boolean transformer = block.transformer();
      boolean solar = block.solar();
      if (node.kind() == PowerNodeBlock.Kind.LAMP) {
        boolean powered = result.consumerPowered().getOrDefault(pair.input(), false);
        worldPublications.add(() -> node.setPowered(powered));
      }
      if (node.windTurbine() != null) {
        WindTurbineBlockEntity turbine = node.windTurbine();
        worldPublications.add(() -> {
          turbine.onEnergyUsed(input.output());
          node.setWindTurbine(turbine, turbine.lastStatus().name());
        });
      }
      // For solar, external input is what reached the collector beyond the panel's own generation:
      // a collector input of 20 with own output 12 gives 8. Other nodes use their input port's
      // input.
      long externalInput = solar ? output.input() - input.output() : input.input();
      // The transferred amount is the outlet's output side, the transformer's input-side output,
      // or otherwise the larger of external input and output.
      long transferred = node instanceof PublicOutletBlockEntity ? output.output()
          : (transformer ? input.output() : Math.max(externalInput, output.output()));
      // Loss adds the output port only for two-port nodes, since single-port nodes share one flow
      // for input and output and would count it twice.
      node.setMetrics(new PowerNodeBlockEntity.Metrics(tick, input.generated(),
          consumerDemands.getOrDefault(node.getBlockPos(), 0L), input.consumed(), transferred,
          input.lost() + (pair.input() == pair.output() ? 0 : output.lost()), externalInput,
          output.output(), input.charged(), input.discharged(),
          transformer ? input.output() : 0,
          transformer ? output.input() : 0));
      // A breaker observation is marked clean only when the pass was not search, reservation or
      // wire limited, and carries the input port's used throughput. It is applied later only if
      // the breaker's gate and binding still match the snapshot; otherwise the observation is
      // invalidated.
      if (node instanceof CircuitBreakerBlockEntity breaker) {
        CircuitBreakerBlockEntity.GateSnapshot gate = breakerSnapshots.get(breaker);
        NetworkBinding binding = bindingSnapshot.get(breaker);
        CircuitBreakerProtection.Observation observation = new CircuitBreakerProtection.Observation(
            tick, !result.searchLimited() && !dispatch.reservationLimited()
            && !wireLimited.contains(node.getBlockPos()), input.throughputUsed());
        protectionPublications.add(() -> {
          if (breaker.gateSnapshotUnchanged(gate)
              && java.util.Objects.equals(binding, breaker.networkBinding())) breaker.observeProtection(observation); else breaker.invalidateObservation();
        });
      }
    }
    return new DispatchSnapshot(tick, dispatch.solverPasses(), dispatch.reservationLimited());
  }

  /**
   * Alternates solving with reserving paid work until a round changes nothing. Each round
   * refreshes consumer demand in the plan and solves. Reservations whose consumer then received
   * nothing are closed and zeroed. Consumers that received energy try to reserve it, and refusals
   * zero their demand. External work may lower demand to its final price or report a changed
   * selection, forcing another round. Settling on the second solve reports 2 solver passes.
   */
  private static Dispatch reserveSelectedWork(
      final List<DistributionSolver.Node> nodes,
      final List<DistributionSolver.Link> links,
      final long tick,
      final Set<Long> partialConsumers,
      final Map<Long, Long> exclusiveConsumers,
      NetworkRouteAuthorizer.Plan access,
      final List<PowerNodeBlockEntity> physical,
      final Map<BlockPos, Ports> ports,
      final List<PublicChargingGroup> publicGroups,
      final Set<Long> deferredGenerators,
      final Map<BlockPos, Long> consumerDemands) {
    // Works on a copy, so the caller's node list is untouched by demand changes; indices maps each
    // id to its position in the copy.
    List<DistributionSolver.Node> selected = new ArrayList<>(nodes);
    Map<Long, Integer> indices = new HashMap<>();
    for (int index = 0; index < selected.size(); index++) {
      indices.put(selected.get(index).id(), index);
    }
    // Holds the ids of consumers holding a reservation for prepared external work.
    Set<Long> reservedExternal = new HashSet<>();
    for (int attempt = 0; attempt < MAX_WORK_RESOLVE_ATTEMPTS; attempt++) {
      access = access.reselectConsumerDemand(selected);
      DistributionSolver.Result result = access.solve(selected, links, tick, partialConsumers,
          exclusiveConsumers, publicGroups, deferredGenerators);
      boolean changed = false;
      // Reservations are released in reverse position order, the opposite of the forward order in
      // which they are taken.
      for (int index = physical.size() - 1; index >= 0; index--) {
        PowerNodeBlockEntity node = physical.get(index);
        long id = ports.get(node.getBlockPos()).input();
        if (node instanceof PaidWorkConsumer consumer && reservedExternal.contains(id)
            && result.flows().get(id).consumed() <= 0L) {
          consumer.closeWorkReservation();
          reservedExternal.remove(id);
          suppressDemand(selected, indices.get(id));
          consumerDemands.put(node.getBlockPos(), 0L);
          changed = true;
        }
      }
      for (PowerNodeBlockEntity node : physical) {
        if (!(node instanceof PaidWorkConsumer consumer)) {
          continue;
        }
        long id = ports.get(node.getBlockPos()).input();
        long consumed = result.flows().get(id).consumed();
        if (consumed <= 0 || reservedExternal.contains(id)) {
          continue;
        }
        if (!consumer.tryReserveWork(consumed)) {
          suppressDemand(selected, indices.get(id));
          consumerDemands.put(node.getBlockPos(), 0L);
          changed = true;
          continue;
        }
        if (consumer.hasPreparedExternalWork()) {
          reservedExternal.add(id);
          long finalDemand = consumer.reservedWorkDemand(consumed);
          // The held price must be positive and no more than the consumed amount the solve funded.
          // With 40 consumed, a final demand of 1 to 40 is allowed, and 30 lowers the node's
          // demand to 30 for another round.
          if (finalDemand <= 0 || finalDemand > consumed) {
            throw new IllegalStateException("Held work price exceeds its funded preview");
          }
          if (finalDemand != consumed) {
            DistributionSolver.Node previous = selected.get(indices.get(id));
            selected.set(indices.get(id), DistributionSolver.Node.consumer(
                id, previous.tier(), previous.throughput(), finalDemand));
            consumerDemands.put(node.getBlockPos(), finalDemand);
            changed = true;
          }
          if (consumer.reservedWorkSelectionChanged()) {
            changed = true;
          }
        }
      }
      if (!changed) {
        return new Dispatch(result, access, false, attempt + 1);
      }
    }
    // After the last allowed round, consumers with prepared external work that never got a
    // reservation lose their demand, and one more solve runs. Reservations this solve leaves
    // unfunded are closed, and closing failures are gathered and thrown together. The result is
    // marked reservation limited and reports MAX_WORK_RESOLVE_ATTEMPTS + 1, i.e. 33, solver
    // passes.
    for (PowerNodeBlockEntity node : physical) {
      if (node instanceof PaidWorkConsumer consumer && consumer.hasPreparedExternalWork()) {
        long id = ports.get(node.getBlockPos()).input();
        if (!reservedExternal.contains(id)) {
          suppressDemand(selected, indices.get(id));
          consumerDemands.put(node.getBlockPos(), 0L);
        }
      }
    }
    access = access.reselectConsumerDemand(selected);
    DistributionSolver.Result result = access.solve(selected, links, tick, partialConsumers,
        exclusiveConsumers, publicGroups, deferredGenerators);
    Throwable failure = null;
    for (int index = physical.size() - 1; index >= 0; index--) {
      PowerNodeBlockEntity node = physical.get(index);
      if (!(node instanceof PaidWorkConsumer consumer)) {
        continue;
      }
      long id = ports.get(node.getBlockPos()).input();
      if (reservedExternal.contains(id) && result.flows().get(id).consumed() == 0L) {
        try {
          consumer.closeWorkReservation();
          consumerDemands.put(node.getBlockPos(), 0L);
        } catch (RuntimeException | Error rejected) {
          failure = collectFailure(failure, rejected);
        }
      }
    }
    if (failure != null) {
      rethrowUnchecked(failure);
    }
    return new Dispatch(result, access, true, MAX_WORK_RESOLVE_ATTEMPTS + 1);
  }

  /**
   * Replaces the node at index with a zero-demand consumer of the same id, tier and throughput.
   */
  private static void suppressDemand(
      final List<DistributionSolver.Node> nodes, final int index) {
    DistributionSolver.Node previous = nodes.get(index);
    nodes.set(index, DistributionSolver.Node.consumer(
        previous.id(), previous.tier(), previous.throughput(), 0));
  }

  /**
   * Reservations are closed before nodes are stopped. If closing throws, the exception propagates
   * and the nodes are not stopped here.
   */
  private static void failClosedSelection(
      final List<PowerNodeBlockEntity> physical, final long tick) {
    closeWorkReservations(physical);
    for (PowerNodeBlockEntity node : physical) {
      failClosed(node, tick);
    }
  }

  /**
   * Each consumer's reservation is closed, in reverse order, even if an earlier close throws. The
   * first failure is thrown with later ones suppressed.
   */
  private static void closeWorkReservations(final List<PowerNodeBlockEntity> physical) {
    Throwable failure = null;
    for (int index = physical.size() - 1; index >= 0; index--) {
      if (physical.get(index) instanceof PaidWorkConsumer consumer) {
        try {
          consumer.closeWorkReservation();
        } catch (RuntimeException | Error rejected) {
          failure = collectFailure(failure, rejected);
        }
      }
    }
    if (failure != null) {
      rethrowUnchecked(failure);
    }
  }

  /**
   * The first failure stays primary and later ones are attached as suppressed. The same instance
   * is never added to itself, which Throwable.addSuppressed would reject.
   */
  private static Throwable collectFailure(final Throwable previous, final Throwable next) {
    if (previous == null) {
      return next;
    }
    if (previous != next) {
      previous.addSuppressed(next);
    }
    return previous;
  }

  /**
   * The catch blocks here only ever collect RuntimeException or Error, so the cast holds.
   */
  private static void rethrowUnchecked(final Throwable failure) {
    if (failure instanceof Error error) {
      throw error;
    }
    throw (RuntimeException) failure;
  }

  /**
   * reservationLimited is true when reservations did not settle within the attempt limit;
   * solverPasses is the number of solves run.
   */
  private record Dispatch(
      DistributionSolver.Result result,
      NetworkRouteAuthorizer.Plan access,
      boolean reservationLimited,
      int solverPasses) {}

  /**
   * Models a single-port node. Paid-work consumers are checked first, so a paid consumer of any
   * kind becomes a consumer of its prepared demand. Batteries and banks with available storage get
   * 64 throughput and 64 in the last two arguments; without it they become an all-zero battery.
   * Kinds that need two ids reach the default and throw.
   */
  private static DistributionSolver.Node ordinaryNode(
      final ServerLevel level, final PowerNodeBlockEntity node, final long id, final VoltageTier tier) {
    if (node instanceof PaidWorkConsumer consumer) {
      return DistributionSolver.Node.consumer(id, tier, Long.MAX_VALUE, consumer.prepareDemand());
    }
    return switch (node.kind()) {
      case CABLE ->
          DistributionSolver.Node.conductor(id, tier, LV_THROUGHPUT, LV_CABLE_LOSS_PERMILLE);
      case HV_CABLE ->
          DistributionSolver.Node.conductor(id, tier, HV_THROUGHPUT, HV_CABLE_LOSS_PERMILLE);
      case HV_POLE ->
          DistributionSolver.Node.conductor(id, tier, HV_THROUGHPUT, 0);
      case HV_MAST ->
          DistributionSolver.Node.conductor(id, tier, HV_THROUGHPUT, HV_CABLE_LOSS_PERMILLE);
      case LV_SWITCH ->
          DistributionSolver.Node.conductor(id, tier, LV_THROUGHPUT, 0);
      case HV_SWITCH ->
          DistributionSolver.Node.conductor(id, tier, HV_THROUGHPUT, 0);
      case LV_BREAKER -> DistributionSolver.Node.conductor(id, tier, LV_THROUGHPUT, 0);
      case HV_BREAKER -> DistributionSolver.Node.conductor(id, tier, HV_THROUGHPUT, 0);
      case BATTERY, BATTERY_BANK -> node.storage().available()
          ? DistributionSolver.Node.battery(id, tier, 64L,
              node.storage().stored(), node.storage().capacity(),
              64L, 64L)
          : DistributionSolver.Node.battery(id, tier, 0, 0, 0, 0, 0);
      // A lamp asks for LAMP_DEMAND, 2 per tick, with unlimited throughput.
      case LAMP -> DistributionSolver.Node.consumer(id, tier, Long.MAX_VALUE, LAMP_DEMAND);
      default -> throw new IllegalArgumentException(
          "Transformer and solar panel require two virtual nodes");
    };
  }

  /**
   * Chooses which solver id, if any, a node exposes on a face. Outlets use their facing for output
   * and the opposite face for input, with no side ports. Switches and breakers expose nothing
   * unless their block entity has the expected type and permits connection. Otherwise the block
   * picks the tier per face. Solar faces lead to the collector, a transformer's facing leads to
   * its output, and other faces lead to the input.
   */
  private static Port facePort(
      final PowerNodeBlockEntity node, final Ports ports, final Direction face) {
    PowerNodeBlock block = (PowerNodeBlock) node.getBlockState().getBlock();
    if (node instanceof PublicOutletBlockEntity outlet) {
      if (face == outlet.facing()) {
        return new Port(ports.output(), VoltageTier.LV);
      }
      if (face == outlet.facing().getOpposite()) {
        return new Port(ports.input(), VoltageTier.LV);
      }
      return null;
    }
    // A switch or breaker connects only while its block entity permits it.
    if (block instanceof EnergySwitchBlock
        && (!(node instanceof EnergySwitchBlockEntity energySwitch)
            || !energySwitch.permitsConnection())) {
      return null;
    }
    if (block instanceof CircuitBreakerBlock
        && (!(node instanceof CircuitBreakerBlockEntity breaker)
            || !breaker.permitsConnection())) {
      return null;
    }
    VoltageTier tier = block.physicalPort(node.getBlockState(), face);
    if (tier == null) {
      return null;
    }
    if (block.solar()) {
      return new Port(ports.output(), tier);
    }
    if (block.transformer()) {
      Direction output = node.getBlockState().getValue(DirectionalTransformerBlock.FACING);
      return new Port(face == output ? ports.output() : ports.input(), tier);
    }
    return new Port(ports.input(), tier);
  }

  /**
   * Pairs involving a non-solar block are allowed. Between two solar blocks, the first block's own
   * connection rule decides, and a solar block of any other type does not join.
   */
  private static boolean solarJoinAllowed(
      final PowerNodeBlockEntity first, final PowerNodeBlockEntity second, final Direction direction) {
    PowerNodeBlock own = (PowerNodeBlock) first.getBlockState().getBlock();
    PowerNodeBlock other = (PowerNodeBlock) second.getBlockState().getBlock();
    if (!own.solar() || !other.solar()) {
      return true;
    }
    if (own instanceof ConnectedSolarPanelBlock panel) {
      return panel.connects(first.getBlockState(), direction, second.getBlockState());
    }
    if (own instanceof SolarPanelRackBlock rack) {
      return rack.connects(first.getBlockState(), direction, second.getBlockState());
    }
    return false;
  }

  /**
   * Computes a solar generator's offer and records the conditions for display. Sky is 1 only with
   * dimension sky light and open sky above the panel, else 0. A non-finite seasonal factor counts
   * as 0, and the factor is clamped to 0..1. The displayed effective value keeps 45% under full
   * rain and 50% under full thunder, so full daylight, sky and season with full rain gives 0.45.
   * The offer itself comes from SolarGeneration.outputPerTick with the same raw inputs.
   */
  private static long solarOutput(final ServerLevel level, final PowerNodeBlockEntity node) {
    BlockPos pos = node.getBlockPos();
    double sky = level.dimensionType().hasSkyLight() && level.canSeeSky(pos.above()) ? 1.0 : 0.0;
    double daylight = SolarGeneration.daylightFactor(level.getDefaultClockTime());
    double rain = level.getRainLevel(1.0F);
    double thunder = level.getThunderLevel(1.0F);
    SeasonalSolarFactor.Sample seasonSample = SeasonalSolarFactor.inspect(level, pos);
    double season = seasonSample.factor();
    if (!Double.isFinite(season)) {
      season = 0.0;
    }
    season = Math.clamp(season, 0.0, 1.0);
    double effective = daylight * sky * season
        * (1.0 - rain + rain * 0.45) * (1.0 - thunder + thunder * 0.5);
    node.setSolarConditions(
        new PowerNodeBlockEntity.SolarConditions(true, daylight, sky, rain, thunder,
            season, effective, seasonSample.status().name()));
    return SolarGeneration.outputPerTick(
        SOLAR_PEAK_OUTPUT, daylight, rain, thunder, sky, season);
  }

  private record Port(long id, VoltageTier tier) {}

  private record Ports(long input, long output, VoltageTier inputTier, VoltageTier outputTier) {}

  /**
   * Per-level registry for one tick. nodes is refilled by collect and cleared at each end of tick,
   * while analogBanks persists across ticks until a bank reads zero or is unloaded.
   */
  private static final class TickNodes {
    final Map<BlockPos, PowerNodeBlockEntity> nodes = new HashMap<>();
    final Set<BlockPos> analogBanks = new HashSet<>();
    /**
     * Holds the game time of the last handled end of tick. Starting at -1 means the first tick is
     * processed.
     */
    long lastProcessedTick = -1L;
    DispatchSnapshot lastDispatch = NO_DISPATCH;
    /**
     * overLimit is set by collect and cleared at the end of the tick; warned limits the over-limit
     * warning to once per run of over-limit ticks.
     */
    boolean overLimit;
    boolean warned;
  }
}
