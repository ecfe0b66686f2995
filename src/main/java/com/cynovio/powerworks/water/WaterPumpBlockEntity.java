/*
 * Runs a water pump that, each game tick it is asked, plans one move of water between the world, a
 * hosed tank or a drainage area and its own store, and changes nothing until paid. prepareDemand
 * builds the plan and energy demand; limitDemandToRoute may shrink an area batch; tryReserveWork
 * claims sources; validateEnergyReceived rechecks and pins chunks and states; validatePaidWorkPure
 * compares against those pins; commitPaidWork mutates; publishPaidWork sends updates. Every step
 * checks the same preparedTick, and a revision counter bumped on each change voids stale plans.
 * Loading tolerates bad data and defers area and tank checks to the next prepareDemand.
 */
package com.cynovio.powerworks.water;

import com.google.gson.Gson;
import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.industry.PaidWorkConsumer;
import com.cynovio.powerworks.industry.RouteLimitedConsumer;
import com.cynovio.powerworks.network.PowerNetworkController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/// Moves water by the bucket between the world, tanks and its own sixteen-bucket store, one paid pulse at a time.
public final class WaterPumpBlockEntity extends PowerNodeBlockEntity implements PaidWorkConsumer, RouteLimitedConsumer, MenuProvider {
    /**
     * The store holds at most sixteen buckets, and amounts are kept in whole buckets: load and
     * restoreWater reject any value that is not a multiple of BUCKET_ML.
     */
    public static final int BUCKET_ML = 1_000, CAPACITY_ML = 16_000;
    /**
     * After a paid move, the next work waits at least this many ticks, because commit sets
     * nextWorkTick to preparedTick plus this value. It is also the upper bound for any saved or
     * restored cooldown.
     */
    public static final int INTERVAL_TICKS = 20;
    /**
     * A single-block or tank move demands exactly this much. When limitDemandToRoute trims an area
     * batch, it assumes this cost per target.
     */
    public static final long ENERGY_PER_BUCKET = 8L;
    /**
     * Caps the legacy drainage JSON. Both the character count and the UTF-8 byte count must stay
     * within it before the JSON is parsed.
     */
    private static final int MAX_JOB_JSON_BYTES = 262_144;
    /**
     * Marks a client update tag. The server load path rejects any input carrying this key, so
     * presentation data is never taken as saved drainage state.
     */
    public static final String CLIENT_SYNC_KEY = "WaterPumpClientSync";
    private static final Gson JOB_JSON = new Gson();
    /**
     * Maps each level to the source positions currently claimed and the pump holding each claim,
     * so two pumps never claim the same block in one level. A level's inner map is removed once it
     * empties, and the weak keys let unloaded levels drop out.
     */
    private static final Map<ServerLevel, Map<BlockPos, WaterPumpBlockEntity>> RESERVATIONS = new WeakHashMap<>();

    /**
     * A null hose means that port is unconnected. With no inlet, the intake is the block the pump
     * faces.
     */
    private WaterHoses.End inlet;
    private WaterHoses.End outlet;

    /**
     * The ordinal goes to the menu through slot 1 and the lowercase name builds the meter's
     * translation key, so reordering or renaming constants changes both.
     */
    public enum Status {
        IDLE, RUNNING, DISABLED, TANK_FULL, NO_SOURCE, UNLOADED, NO_POWER, SOURCE_BUSY, NETWORK_LIMIT, OUTPUTTING, OUTPUT_BLOCKED,
        HOSE_BLOCKED, SAME_ENDPOINT, WATER_EVAPORATES, AREA_SCANNING, AREA_VERIFYING, AREA_WAITING_FLOW,
        AREA_WATERLOGGED, AREA_DISCONNECTED, AREA_REPLENISHING, AREA_TOO_COMPLEX, AREA_DONE, AREA_INVALID, AREA_OUTLET_INSIDE,
        SOURCE_TANK_EMPTY, OUTPUT_TANK_FULL, TANK_MISSING, TANK_BUSY
    }

    public enum Mode { SINGLE, AREA }

    /**
     * DRAW adds water to the store, and DISCHARGE removes one bucket from it.
     */
    private enum Move { DRAW, DISCHARGE }
    /**
     * Holds a block to change, the chunk object seen at planning and the state expected there. The
     * commit writes through this chunk, and every check compares the chunk and the state by
     * identity.
     */
    private record WorkTarget(BlockPos pos, LevelChunk chunk, BlockState oldState) { }
    private record WorldPin(BlockPos pos, LevelChunk chunk, BlockState state) { }
    /**
     * Snapshot taken by validateEnergyReceived. validatePaidWorkPure compares the live plan fields
     * and world blocks against it by reference.
     */
    private record PaidPins(LevelChunk pumpChunk, BlockState pumpState, WaterTankBlockEntity tank, WaterTankBlockEntity.Transfer transfer,
            LevelChunk tankChunk, BlockState tankState, List<WorldPin> world, List<WorkTarget> targets, Move move,
            WaterHoses.Port port, BlockState newState, BoundedDrainageJob job, BoundedDrainageJob.Batch batch, BlockPos intake) { }

    /**
     * The prepared* fields describe the plan built by prepareDemand for preparedTick and are
     * cleared at the start of each prepareDemand.
     */
    private Move preparedMove = Move.DRAW;
    private WaterHoses.Port preparedPort;
    private BlockState newWorkState;
    /**
     * A non-null job is what makes mode() report AREA.
     */
    private @Nullable BoundedDrainageJob areaJob;
    /**
     * Set by load when drainage data was present. The next prepareDemand rechecks the job and
     * pauses the pump once.
     */
    private boolean areaLoadPending;
    /**
     * Makes a disabled pump report AREA_INVALID instead of DISABLED until a new area is configured
     * or cleared.
     */
    private boolean invalidArea;
    private @Nullable BoundedDrainageJob preparedAreaJob;
    private @Nullable BoundedDrainageJob.Batch preparedBatch;
    private BlockPos preparedIntake;
    private int waterMl;
    /**
     * revision is bumped by every configuration, water, block-state or removal change, and a plan
     * is only usable while revision still equals preparedRevision. preparedTick of -1 means no
     * plan.
     */
    private long nextWorkTick, revision, preparedRevision, preparedTick = -1L, demand;
    /**
     * A cooldown carried across load or disable. prepareDemand moves it into nextWorkTick and then
     * zeroes it.
     */
    private int preparedWater, restoredDelay;
    private List<WorkTarget> workTargets = List.of();
    private boolean reserved;
    /**
     * validated* values of -1 mean no payment is validated; they are set together and cleared
     * together.
     */
    private long validatedTick = -1L, validatedConsumed = -1L, validatedRevision = -1L;
    private PaidPins validatedPins;
    /**
     * These values record which tick was committed, with what payment, and which tick's receipt
     * was acknowledged, so each happens at most once per tick.
     */
    private long committedTick = -1L, committedConsumed = -1L, receivedTick = -1L;
    /**
     * True between a commit and its publishPaidWork. prepareDemand refuses to plan again while it
     * is set.
     */
    private boolean pendingPublication;
    private List<WorkTarget> pendingTargets = List.of();
    private BlockState pendingNewState;
    private boolean pendingRunning;
    /**
     * preparedTank, with the revision and amount seen at planning, marks a tank move; when it is
     * null, workTargets holds the world blocks instead.
     */
    private WaterTankBlockEntity preparedTank;
    private long preparedTankRevision;
    private int preparedTankWater;
    private WaterTankBlockEntity.Transfer tankTransfer, pendingTankTransfer;
    /**
     * tankCommitAuthorized is true only during the tank mutation inside commitPaidWork.
     * tankLoadPending makes the first prepareDemand after loading pause a pump with tank hoses.
     */
    private boolean tankCommitAuthorized, tankLoadPending;
    private Status status = Status.IDLE;

    /**
     * Read-only menu view. Slot 2 packs flags: 1 for an inlet, 2 for an outlet, 4 for a tank inlet
     * and 8 for a tank outlet. For example, a world inlet with a tank outlet gives 1|2|8 = 11.
     * Slots 3 to 7 describe the area job and are 0 without one.
     */
    private final ContainerData menuData = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> waterMl;
                case 1 -> status.ordinal();
                case 2 -> (inlet == null ? 0 : 1) | (outlet == null ? 0 : 2) | (isTankHose(WaterHoses.Port.INLET)
                        ? 4 : 0) | (isTankHose(WaterHoses.Port.OUTLET) ? 8 : 0);
                case 3 -> areaJob == null ? 0 : 1;
                case 4 -> areaJob == null ? 0 : areaJob.state().ordinal();
                case 5 -> areaJob == null ? 0 : areaJob.progress().visited();
                case 6 -> areaJob == null ? 0 : areaJob.bounds().volume();
                case 7 -> areaJob == null ? 0 : areaJob.progress().removed();
                // Indexes 8 to 19 carry the area bounds coordinates split into 16-bit halves.
                default -> areaCoordinatePart(index);
            };
        }

        // Writes from the client are ignored, so the menu cannot change pump state.
        @Override public void set(int index, int value) { }

        @Override
        public int getCount() {
            // Eight scalar slots plus twelve coordinate halves for the six bound coordinates.
            return 20;
        }
    };

    public WaterPumpBlockEntity(BlockPos pos, BlockState state) {
        super(Powerworks.WATER_PUMP_ENTITY, pos, state);
    }

    public int waterMl() {
        return waterMl;
    }

    public Status status() {
        return status;
    }

    public Direction facing() {
        return getBlockState().getValue(WaterPumpBlock.FACING);
    }

    public boolean enabled() {
        return getBlockState().getValue(WaterPumpBlock.ENABLED);
    }

    public Mode mode() {
        return areaJob == null ? Mode.SINGLE : Mode.AREA;
    }

    public @Nullable BoundedDrainageJob areaJob() {
        return areaJob;
    }

    /**
     * A pending restored delay takes precedence. Otherwise the result is the number of ticks until
     * nextWorkTick, clamped to 0..20. For example, nextWorkTick 105 at game time 100 gives 5, and
     * a past nextWorkTick gives 0.
     */
    public int remainingWorkDelay() {
        if (restoredDelay > 0) return restoredDelay;
        return level == null ? 0 : (int) Math.clamp(nextWorkTick - level.getGameTime(), 0, INTERVAL_TICKS);
    }

    public static void clearReservations() {
        RESERVATIONS.clear();
    }

    /**
     * Slot 8 is the low half of min x and slot 9 the high half, continuing through slots 18 and 19
     * for max z. The unsigned shift keeps sign bits out of the high half: x = -3 (0xFFFFFFFD)
     * gives a low half of 65533 and a high half of 65535.
     */
    private int areaCoordinatePart(int index) {
        // Without an area job, or for an index outside 8..19, the value is 0.
        if (areaJob == null || index < 8 || index >= 20) return 0;
        BoundedDrainageJob.Bounds b = areaJob.bounds();
        int packed = switch ((index - 8) / 2) {
            case 0 -> b.min().x();
            case 1 -> b.min().y();
            case 2 -> b.min().z();
            case 3 -> b.max().x();
            case 4 -> b.max().y();
            default -> b.max().z();
        };
        return ((index - 8) % 2 == 0 ? packed : packed >>> 16) & 0xFFFF;
    }

    private static BoundedDrainageJob.Point point(BlockPos pos) {
        return new BoundedDrainageJob.Point(pos.getX(), pos.getY(), pos.getZ());
    }

    private static BlockPos block(BoundedDrainageJob.Point point) {
        return new BlockPos(point.x(), point.y(), point.z());
    }

    /// An outlet hose may not end inside the configured drainage area.
    public boolean canAttachHose(WaterHoses.Port port, BlockPos pos) {
        return port != WaterHoses.Port.OUTLET || areaJob == null || !areaJob.bounds().contains(point(pos));
    }

    /**
     * Accepts the bounds only on the server thread for the current pump, only with a non-tank
     * inlet, and only if they lie inside the world with any outlet outside them. It then starts a
     * fresh job with a new random id anchored at the current intake and leaves the pump disabled,
     * so the player must re-enable it.
     */
    public void configureArea(BoundedDrainageJob.Bounds bounds) {
        requireConfigurationThread();
        if (bounds == null) throw new IllegalArgumentException("Missing drainage bounds");
        if (isTankHose(WaterHoses.Port.INLET)) throw new IllegalArgumentException("A tank is not an AREA intake");
        // The intake point check is delegated to the bounds, with the intake the pump will
        // actually use.
        bounds.validateIntake(point(intakePos()));
        if (!boundsInWorld((ServerLevel) level, bounds) || outlet != null && bounds.contains(point(outlet.pos()))) {
            throw new IllegalArgumentException("Drainage bounds or outlet are invalid");
        }
        // Claims are keyed by the old plan's targets, so they are released before the job is
        // replaced.
        closeWorkReservation();
        areaJob = new BoundedDrainageJob(UUID.randomUUID(), bounds, point(intakePos()));
        invalidArea = false;
        areaLoadPending = false;
        ++revision;
        // Runs after the new job is stored, so the setBlockState override can save the remaining
        // cooldown as the block turns off.
        pauseArea();
        publishHosesChanged();
    }

    /**
     * Returns the pump to SINGLE mode, paused like configureArea, and clears any invalid-area
     * mark.
     */
    public void clearArea() {
        requireConfigurationThread();
        closeWorkReservation();
        areaJob = null;
        invalidArea = false;
        areaLoadPending = false;
        ++revision;
        pauseArea();
        publishHosesChanged();
    }

    /**
     * Zeroes demand and turns the block off. Block states are shared instances, so an unchanged
     * state is the same object, and setBlock only runs when ENABLED or RUNNING actually changes.
     */
    private void pauseArea() {
        demand = 0L;
        status = Status.DISABLED;
        if (current()) {
            BlockState old = getBlockState();
            BlockState paused = old.setValue(WaterPumpBlock.ENABLED, false).setValue(WaterPumpBlock.RUNNING, false);
            if (paused != old) level.setBlock(getBlockPos(), paused, Block.UPDATE_CLIENTS);
        }
        setChanged();
    }

    /**
     * An area job is tied to the intake position, so any inlet change drops the job or the pending
     * load and pauses the pump. It does nothing when neither exists.
     */
    private void invalidateAreaForInletEdit() {
        if (areaJob == null && !areaLoadPending) return;
        closeWorkReservation();
        areaJob = null;
        areaLoadPending = false;
        invalidArea = true;
        pauseArea();
        // Set after pauseArea, because pauseArea sets DISABLED.
        status = Status.AREA_INVALID;
    }

    public @Nullable WaterHoses.End hose(WaterHoses.Port port) {
        return port == WaterHoses.Port.INLET ? inlet : outlet;
    }

    public boolean isTankHose(WaterHoses.Port port) {
        return hose(port) != null && hose(port).kind() == WaterHoses.Kind.TANK;
    }

    public BlockPos intakePos() {
        return inlet == null ? getBlockPos().relative(facing()) : inlet.pos();
    }

    public @Nullable BlockPos outletPos() {
        return outlet == null ? null : outlet.pos();
    }

    /**
     * Each end stores 0 or 1 paid unit, so the sum is 0, 1 or 2.
     */
    public int paidHoseUnits() {
        return (inlet == null ? 0 : inlet.paidUnits()) + (outlet == null ? 0 : outlet.paidUnits());
    }

    /**
     * Configuration changes must run on the server thread, on the pump that current() confirms is
     * still in the world.
     */
    private void requireConfigurationThread() {
        if (!(level instanceof ServerLevel server && server.getServer().isSameThread() && current()))
            throw new IllegalStateException("Hose edits require the current server pump");
    }

    /**
     * Shorthand for a world hose, with no tank id.
     */
    public void attachHoseQuietly(WaterHoses.Port port, BlockPos pos, int paidUnits) {
        attachHoseQuietly(port, pos, paidUnits, WaterHoses.Kind.WORLD, null);
    }

    /**
     * Rejects an occupied port, an invalid length, paid units outside 0..1, an outlet inside the
     * area, and a tank inlet while an area is set. A tank end also needs a loaded, current tank
     * with the same id. setChanged is not called and no update is sent here; publishHosesChanged
     * does that.
     */
    public void attachHoseQuietly(WaterHoses.Port port, BlockPos pos, int paidUnits, WaterHoses.Kind kind,
            @Nullable UUID tankId) {
        requireConfigurationThread();
        if (hose(port) != null || !WaterHoses.validLength(getBlockPos(), pos) || paidUnits < 0 || paidUnits > 1
                || !canAttachHose(port, pos) || (kind == WaterHoses.Kind.TANK && port == WaterHoses.Port.INLET
                && areaJob != null))
            throw new IllegalArgumentException("Invalid water hose connection");
        WaterHoses.End end = new WaterHoses.End(pos.immutable(), paidUnits, kind, tankId);
        if (kind == WaterHoses.Kind.TANK) {
            WaterTankBlockEntity tank = WaterHoses.loadedTank((ServerLevel) level, pos);
            if (tank == null || !tank.current() || !tank.tankId().equals(tankId))
                throw new IllegalArgumentException("Missing tank identity");
        }
        if (port == WaterHoses.Port.INLET) inlet = end;
        else outlet = end;
        // Bumping revision makes any plan prepared with the old hose fail planValid.
        ++revision;
        if (port == WaterHoses.Port.INLET) invalidateAreaForInletEdit();
    }

    /**
     * Returns the removed end, or null if the port was empty. The revision bump and area
     * invalidation happen only when something was actually removed.
     */
    public @Nullable WaterHoses.End detachHoseQuietly(WaterHoses.Port port) {
        requireConfigurationThread();
        WaterHoses.End removed = hose(port);
        if (port == WaterHoses.Port.INLET) inlet = null;
        else outlet = null;
        if (removed != null) {
            ++revision;
            if (port == WaterHoses.Port.INLET) invalidateAreaForInletEdit();
        }
        return removed;
    }

    /**
     * Clears both ports and always bumps revision. It drops any area job, because the inlet may
     * have moved.
     */
    public void resetPlacedHoses() {
        requireConfigurationThread();
        inlet = outlet = null;
        ++revision;
        invalidateAreaForInletEdit();
    }

    /**
     * The client update is sent only while this pump is current; setChanged runs in every case.
     */
    public void publishHosesChanged() {
        setChanged();
        if (current()) level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * The client tag carries the marker key, the stored water and the hoses, but no area job. Kind
     * and TankId are written only for tank ends, and a missing Kind reads back as 0 in
     * loadTankAndHoses.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt(CLIENT_SYNC_KEY, 1);
        tag.putInt("WaterMl", waterMl);
        ListTag ends = new ListTag();
        for (WaterHoses.Port port : WaterHoses.Port.values()) {
            WaterHoses.End end = hose(port);
            if (end == null) continue;
            CompoundTag saved = new CompoundTag();
            saved.putInt("Port", port.ordinal());
            saved.putInt("X", end.pos().getX());
            saved.putInt("Y", end.pos().getY());
            saved.putInt("Z", end.pos().getZ());
            saved.putInt("PaidUnits", end.paidUnits());
            ends.add(saved);
            if (end.kind() == WaterHoses.Kind.TANK) {
                saved.putInt("Kind", end.kind().ordinal());
                saved.putString("TankId", end.tankId().toString());
            }
        }
        tag.put("WaterHoses", ends);
        return tag;
    }

    /**
     * True only on a server, when this exact object is the block entity at its position in a
     * loaded chunk and the chunk's state equals the cached state. It uses getChunkNow, which never
     * loads a chunk; shifting x and z right by 4 gives chunk coordinates.
     */
    private boolean current() {
        if (!(level instanceof ServerLevel server) || isRemoved()) return false;
        BlockPos pos = getBlockPos();
        LevelChunk chunk = server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null && chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK) == this
                && chunk.getBlockState(pos) == getBlockState();
    }

    @Override
    public long prepareDemand() {
        // Planning requires the current server entity on the server thread, because the plan pins
        // chunk objects from this level.
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread() || !current())
            throw new IllegalStateException("Water pump preview requires its current server entity");
        // A committed pulse must be published before the next plan, or its block updates would be
        // lost.
        if (pendingPublication) throw new IllegalStateException("Previous water work was not published");
        // Claims are keyed by the old workTargets, so they are released before that list is
        // cleared.
        closeWorkReservation();
        workTargets = List.of();
        preparedTank = null;
        newWorkState = null;
        preparedAreaJob = null;
        preparedBatch = null;
        preparedIntake = null;
        // On the first plan after a load, the job is discarded when its configuration no longer
        // matches or its checkpoint tick lies ahead of this world's game time. The pump is paused
        // either way, so the player must re-enable it.
        if (areaLoadPending) {
            areaLoadPending = false;
            if (areaJob != null && (!areaConfigurationValid(server) || areaJob.checkpoint().lastTick() > server.getGameTime())) {
                areaJob = null;
                invalidArea = true;
                ++revision;
            }
            pauseArea();
        }
        // Tank hoses read from disk also pause the pump once.
        if (tankLoadPending) {
            tankLoadPending = false;
            pauseArea();
        }
        preparedTick = server.getGameTime();
        // An area pump that is disabled keeps its saved delay until it is enabled again. For
        // example, a restoredDelay of 7 at tick 1000 sets nextWorkTick to 1007.
        if (restoredDelay > 0 && (areaJob == null || enabled())) {
            nextWorkTick = preparedTick + restoredDelay;
            restoredDelay = 0;
        }
        // Revision and water are snapshotted so that planValid can detect any change before
        // payment.
        preparedRevision = revision;
        preparedWater = waterMl;
        demand = 0L;
        if (!enabled()) {
            status = invalidArea ? Status.AREA_INVALID : Status.DISABLED;
            return demand;
        }
        // A hose cannot draw from and discharge to the same block.
        if (outlet != null && outlet.pos().equals(intakePos())) {
            status = Status.SAME_ENDPOINT;
            return demand;
        }
        if (!tankConnectionsPresent(server)) {
            status = Status.TANK_MISSING;
            return demand;
        }
        // Catches changes since load, such as the world border moving past the bounds, and drops
        // the job with AREA_INVALID.
        if (areaJob != null && !areaConfigurationValid(server)) {
            invalidateAreaForInletEdit();
            return 0L;
        }
        boolean areaRouteClear = true;
        // Scanning advances even during the cooldown, but only while the store can take another
        // bucket and the inlet hose path is clear.
        if (areaJob != null && waterMl <= CAPACITY_ML - BUCKET_ML) {
            areaRouteClear = areaInletClear(server);
            if (areaRouteClear) {
                areaJob.advance(preparedTick, point -> areaCell(server, point));
                setChanged();
            }
        }
        // The cooldown blocks payment, but any area scanning above has already advanced.
        if (preparedTick < nextWorkTick) {
            status = Status.IDLE;
            return demand;
        }
        Status outputStatus = null;
        // Discharge is tried first whenever there is an outlet and at least one bucket; a
        // successful plan ends the method.
        if (outlet != null && waterMl >= BUCKET_ML
                && prepareAt(server, Move.DISCHARGE, outlet.pos(), WaterHoses.Port.OUTLET))
            return demand;
        // Remembers why discharge failed, so a full store or a failed single draw reports that
        // reason instead.
        if (outlet != null && waterMl >= BUCKET_ML) outputStatus = status;
        // More than 15000 ml means no room for a bucket, so the only legal value here is 16000.
        if (waterMl > CAPACITY_ML - BUCKET_ML) {
            status = outputStatus == null ? Status.TANK_FULL : outputStatus;
        } else if (areaJob != null) {
            if (areaRouteClear) prepareArea(server);
            else areaInletClear(server);
        } else if (!prepareAt(server, Move.DRAW, intakePos(), inlet == null ? null : WaterHoses.Port.INLET)
                && outputStatus != null) status = outputStatus;
        return demand;
    }

    /**
     * Checks only that the chunks holding the six neighbours are loaded; the blocks above and
     * below share the target's chunk.
     */
    private boolean neighboursLoaded(ServerLevel server, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = pos.relative(direction);
            if (server.getChunkSource().getChunkNow(neighbour.getX() >> 4, neighbour.getZ() >> 4) == null) return false;
        }
        return true;
    }

    /**
     * Returns true with demand 8 and status NO_POWER, meaning the plan waits for payment.
     * Otherwise it sets a status and returns false, leaving demand at 0.
     */
    private boolean prepareAt(ServerLevel server, Move move, BlockPos pos, @Nullable WaterHoses.Port port) {
        // Positions outside the build height or beyond the world border count as a blocked hose.
        if (pos.getY() < server.getMinY() || pos.getY() > server.getMaxY() || !server.getWorldBorder().isWithinBounds(pos)) {
            status = Status.HOSE_BLOCKED;
            return false;
        }
        LevelChunk chunk = server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) {
            status = Status.UNLOADED;
            return false;
        }
        WaterHoses.End endpoint = port == null ? null : hose(port);
        // Tank endpoints skip the block checks; the tank's identity, amount and hose path decide.
        if (endpoint != null && endpoint.kind() == WaterHoses.Kind.TANK) {
            WaterTankBlockEntity tank = WaterHoses.loadedTank(server, pos);
            if (tank == null || !tank.current() || !tank.tankId().equals(endpoint.tankId())) {
                status = Status.TANK_MISSING;
                return false;
            }
            int amount = tank.waterMl();
            // Drawing needs at least one bucket in the tank, and discharging is refused while the
            // tank holds more than 63000 ml.
            if (move == Move.DRAW ? amount < BUCKET_ML : amount > 63000) {
                status = move == Move.DRAW ? Status.SOURCE_TANK_EMPTY : Status.OUTPUT_TANK_FULL;
                return false;
            }
            WaterHoses.Clearance clearance = WaterHoses.clearance(server, this, port, endpoint);
            if (clearance != WaterHoses.Clearance.CLEAR) {
                status = clearance == WaterHoses.Clearance.UNLOADED ? Status.UNLOADED : Status.HOSE_BLOCKED;
                return false;
            }
            // The tank revision and amount are recorded so planValid and the payment check can
            // spot any change to the tank.
            preparedTank = tank;
            preparedTankRevision = tank.revision();
            preparedTankWater = amount;
            preparedMove = move;
            preparedPort = port;
            demand = ENERGY_PER_BUCKET;
            status = Status.NO_POWER;
            return true;
        }
        // freezePaidPins pins all six neighbours and throws on an unloaded chunk, so they must be
        // loaded now.
        if (!neighboursLoaded(server, pos)) {
            status = Status.UNLOADED;
            return false;
        }
        BlockState state = chunk.getBlockState(pos);
        // Drawing needs a plain water source block, so waterlogged blocks and flowing water fail.
        // Discharging needs air.
        boolean ready = move == Move.DRAW ? state.is(Blocks.WATER) && state.getFluidState().isSource() : state.isAir();
        if (!ready) {
            status = move == Move.DRAW ? Status.NO_SOURCE : Status.OUTPUT_BLOCKED;
            return false;
        }
        if (move == Move.DISCHARGE && server.environmentAttributes().getValue(EnvironmentAttributes.WATER_EVAPORATES, pos)) {
            status = Status.WATER_EVAPORATES;
            return false;
        }
        if (port != null) {
            WaterHoses.Clearance clearance = WaterHoses.clearance(server, this, port, pos);
            if (clearance != WaterHoses.Clearance.CLEAR) {
                status = clearance == WaterHoses.Clearance.UNLOADED ? Status.UNLOADED : Status.HOSE_BLOCKED;
                return false;
            }
        }
        // A single move always has exactly one target.
        workTargets = List.of(new WorkTarget(pos.immutable(), chunk, state));
        preparedMove = move;
        preparedPort = port;
        newWorkState = move == Move.DRAW ? Blocks.AIR.defaultBlockState() : Blocks.WATER.defaultBlockState();
        demand = ENERGY_PER_BUCKET;
        status = Status.NO_POWER;
        return true;
    }

    /**
     * Tank ends in unloaded chunks are skipped here, and prepareAt later reports UNLOADED for
     * them. A loaded chunk without the matching current tank fails.
     */
    private boolean tankConnectionsPresent(ServerLevel server) {
        for (WaterHoses.Port port : WaterHoses.Port.values()) {
            WaterHoses.End end = hose(port);
            if (end == null || end.kind() != WaterHoses.Kind.TANK
                    || server.getChunkSource().getChunkNow(end.pos().getX() >> 4, end.pos().getZ() >> 4) == null) continue;
            WaterTankBlockEntity tank = WaterHoses.loadedTank(server, end.pos());
            if (tank == null || !tank.current() || !tank.tankId().equals(end.tankId())) return false;
        }
        return true;
    }

    private boolean boundsInWorld(ServerLevel server, BoundedDrainageJob.Bounds bounds) {
        if (bounds.min().y() < server.getMinY() || bounds.max().y() > server.getMaxY()) return false;
        // The world border is stable over the bounded Y interval in XZ.
        for (int x : new int[]{bounds.min().x(), bounds.max().x()})
            for (int z : new int[]{bounds.min().z(), bounds.max().z()})
                if (!server.getWorldBorder().isWithinBounds(new BlockPos(x, bounds.min().y(), z))) return false;
        return true;
    }

    /**
     * The job stays valid only while the inlet is not a tank, the intake still matches the job's
     * anchor, the bounds fit the world, and any outlet lies outside them.
     */
    private boolean areaConfigurationValid(ServerLevel server) {
        return areaJob != null && !isTankHose(WaterHoses.Port.INLET) && areaJob.intake().equals(point(intakePos()))
                && boundsInWorld(server, areaJob.bounds())
                && (outlet == null || !areaJob.bounds().contains(point(outlet.pos())));
    }

    /**
     * Classifies a block for the drainage job. Anything outside the height range or the border
     * counts as SOLID, so scanning treats it as a wall; an unloaded chunk reports UNLOADED.
     */
    private BoundedDrainageJob.Cell areaCell(ServerLevel server, BoundedDrainageJob.Point point) {
        BlockPos pos = block(point);
        if (pos.getY() < server.getMinY() || pos.getY() > server.getMaxY() || !server.getWorldBorder().isWithinBounds(pos))
            return BoundedDrainageJob.Cell.SOLID;
        LevelChunk chunk = server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) return BoundedDrainageJob.Cell.UNLOADED;
        BlockState state = chunk.getBlockState(pos);
        if (state.is(Blocks.WATER))
            return state.getFluidState().isSource() ? BoundedDrainageJob.Cell.SOURCE : BoundedDrainageJob.Cell.FLOWING;
        // Non-water blocks holding water are waterlogged, not drainable sources.
        if (state.getFluidState().is(FluidTags.WATER))
            return BoundedDrainageJob.Cell.WATERLOGGED;
        return state.isAir() ? BoundedDrainageJob.Cell.AIR : BoundedDrainageJob.Cell.SOLID;
    }

    /**
     * With no inlet hose, the intake sits in front of the pump and there is no path to check. A
     * blocked path sets the status and returns false.
     */
    private boolean areaInletClear(ServerLevel server) {
        if (inlet == null) return true;
        WaterHoses.Clearance clearance = WaterHoses.clearance(server, this, WaterHoses.Port.INLET, intakePos());
        if (clearance == WaterHoses.Clearance.CLEAR) return true;
        status = clearance == WaterHoses.Clearance.UNLOADED ? Status.UNLOADED : Status.HOSE_BLOCKED;
        return false;
    }

    /**
     * READY maps to NO_POWER because a prepared batch is waiting for payment.
     */
    private void areaStatus() {
        status = switch (areaJob.state()) {
            case SCANNING -> Status.AREA_SCANNING;
            case READY -> Status.NO_POWER;
            case UNLOADED -> Status.UNLOADED;
            case VERIFYING -> Status.AREA_VERIFYING;
            case WAITING_FLOW -> Status.AREA_WAITING_FLOW;
            case BLOCKED_WATERLOGGED -> Status.AREA_WATERLOGGED;
            case BLOCKED_DISCONNECTED -> Status.AREA_DISCONNECTED;
            case BLOCKED_REPLENISHING -> Status.AREA_REPLENISHING;
            case TOO_COMPLEX -> Status.AREA_TOO_COMPLEX;
            case DONE -> Status.AREA_DONE;
        };
    }

    /**
     * Capacity is the number of free whole buckets: 11000 ml stored gives (16000 - 11000) / 1000 =
     * 5. Each returned target is rechecked against the loaded world, and a single unloaded or
     * non-source target abandons the batch with demand left at 0.
     */
    private void prepareArea(ServerLevel server) {
        int capacity = (CAPACITY_ML - waterMl) / BUCKET_ML;
        BoundedDrainageJob.Batch batch = areaJob.prepare(capacity, point -> areaCell(server, point));
        setChanged();
        areaStatus();
        // An empty batch keeps the status that areaStatus set from the job state.
        if (batch.isEmpty()) return;
        ArrayList<WorkTarget> targets = new ArrayList<>();
        for (BoundedDrainageJob.Point point : batch.targets()) {
            BlockPos pos = block(point);
            LevelChunk chunk = server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null || !neighboursLoaded(server, pos)) {
                status = Status.UNLOADED;
                return;
            }
            BlockState state = chunk.getBlockState(pos);
            if (!state.is(Blocks.WATER) || !state.getFluidState().isSource()) {
                status = Status.SOURCE_BUSY;
                return;
            }
            targets.add(new WorkTarget(pos, chunk, state));
        }
        workTargets = List.copyOf(targets);
        preparedAreaJob = areaJob;
        preparedBatch = batch;
        // The intake is recorded so later checks can detect that the inlet moved after planning.
        preparedIntake = intakePos().immutable();
        preparedMove = Move.DRAW;
        preparedPort = inlet == null ? null : WaterHoses.Port.INLET;
        newWorkState = Blocks.AIR.defaultBlockState();
        demand = batch.energy();
        status = Status.NO_POWER;
    }

    /**
     * Only area batches can be trimmed to a route, so single and tank moves report 0.
     */
    @Override
    public long preparedRouteDemand() {
        return preparedAreaJob == null ? 0L : demand;
    }

    /**
     * Allowed only for this tick's plan, before any reservation, validation or commit. It keeps as
     * many leading targets as deliveryLimit pays for at 8 each. For example, five targets with a
     * limit of 27 keep 27 / 8 = 3, while a limit of 7 drops the plan. The batch recomputes the
     * demand.
     */
    @Override
    public long limitDemandToRoute(long deliveryLimit) {
        if (deliveryLimit < 0L || !(level instanceof ServerLevel server) || !server.getServer().isSameThread()
                || preparedTick != server.getGameTime() || reserved || validatedTick == preparedTick || committedTick == preparedTick)
            throw new IllegalStateException("Route adaptation requires an unreserved current pump preview");
        if (preparedAreaJob == null) return demand;
        int fittingTargets = (int) Math.min(workTargets.size(), deliveryLimit / ENERGY_PER_BUCKET);
        if (fittingTargets == workTargets.size()) return demand;
        if (fittingTargets == 0) {
            workTargets = List.of();
            preparedAreaJob = null;
            preparedBatch = null;
            preparedIntake = null;
            newWorkState = null;
            demand = 0L;
        } else {
            preparedBatch = new BoundedDrainageJob.Batch(preparedBatch.jobId(), preparedBatch.revision(),
                    preparedBatch.targets().subList(0, fittingTargets));
            workTargets = List.copyOf(workTargets.subList(0, fittingTargets));
            demand = preparedBatch.energy();
        }
        return demand;
    }

    @Override
    public boolean hasPreparedExternalWork() {
        return preparedTank != null || !workTargets.isEmpty();
    }

    /**
     * Payment must be for this tick's plan, not yet committed, and either 0 or the full demand;
     * partial payment is rejected.
     */
    private void validateDispatch(long consumed) {
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()
                || preparedTick != server.getGameTime() || preparedTick == committedTick || consumed < 0L
                || consumed > demand || consumed != 0L && consumed != demand)
            throw new IllegalStateException("Invalid or repeated water pump selection");
    }

    /**
     * Rechecks the plan against the live world. The tank branch requires the same endpoint, tank
     * revision and amount, and an open transfer the tank still accepts. The world branch requires
     * each target's chunk and state to be unchanged and its neighbours loaded. An area batch must
     * also still validate against the current cells.
     */
    private boolean planValid() {
        if (preparedTank != null) {
            if (!current() || !enabled() || revision != preparedRevision || waterMl != preparedWater
                    || (preparedMove == Move.DRAW ? waterMl > CAPACITY_ML - BUCKET_ML : waterMl < BUCKET_ML)) return false;
            WaterHoses.End endpoint = hose(preparedPort);
            return endpoint != null && endpoint.kind() == WaterHoses.Kind.TANK
                    && endpoint.tankId().equals(preparedTank.tankId()) && preparedTank.current()
                    && preparedTank.getLevel() == level && preparedTank.getBlockPos().equals(endpoint.pos())
                    && preparedTank.revision() == preparedTankRevision && preparedTank.waterMl() == preparedTankWater
                    && (tankTransfer == null || preparedTank.validTransfer(tankTransfer))
                    && WaterHoses.clearance((ServerLevel) level, this, preparedPort, endpoint) == WaterHoses.Clearance.CLEAR;
        }
        if (!current() || !enabled() || revision != preparedRevision || waterMl != preparedWater
                || workTargets.isEmpty() || newWorkState == null || (preparedMove == Move.DRAW
                        ? waterMl > CAPACITY_ML - workTargets.size() * BUCKET_ML : waterMl < BUCKET_ML)) return false;
        ServerLevel server = (ServerLevel) level;
        for (WorkTarget target : workTargets)
            if (server.getChunkSource().getChunkNow(target.pos().getX() >> 4, target.pos().getZ() >> 4) != target.chunk()
                    || target.chunk().getBlockState(target.pos()) != target.oldState()
                    || !neighboursLoaded(server, target.pos())) return false;
        // For a single move the hose ends at the target, and for an area batch it ends at the
        // intake.
        BlockPos hoseEnd = preparedAreaJob == null ? workTargets.getFirst().pos() : preparedIntake;
        if (preparedPort != null && WaterHoses.clearance(server, this, preparedPort, hoseEnd)
                        != WaterHoses.Clearance.CLEAR
                || preparedMove == Move.DISCHARGE && server.environmentAttributes()
                .getValue(EnvironmentAttributes.WATER_EVAPORATES, hoseEnd)) return false;
        return preparedAreaJob == null || areaJob == preparedAreaJob
                && areaConfigurationValid(server) && intakePos().equals(preparedIntake)
                && preparedBatch.energy() == demand && areaJob.validateBatch(preparedBatch, point -> areaCell(server, point));
    }

    /**
     * A zero payment claims nothing. A tank move asks the tank for a transfer of one bucket, which
     * is negative when drawing. World claims are all or nothing: every target is checked for a
     * conflict first, and all are claimed only if none is held.
     */
    @Override
    public boolean tryReserveWork(long consumed) {
        validateDispatch(consumed);
        if (reserved) throw new IllegalStateException("Water pump already holds a reservation");
        if (consumed == 0L) return true;
        if (!planValid()) {
            status = Status.SOURCE_BUSY;
            return false;
        }
        if (preparedTank != null) {
            tankTransfer = preparedTank.prepareTransfer(this, preparedMove == Move.DRAW ? -BUCKET_ML : BUCKET_ML);
            if (tankTransfer == null) {
                status = Status.TANK_BUSY;
                return false;
            }
            reserved = true;
            return true;
        }
        Map<BlockPos, WaterPumpBlockEntity> claims =
                RESERVATIONS.computeIfAbsent((ServerLevel) level, ignored -> new HashMap<>());
        for (WorkTarget target : workTargets)
            if (claims.containsKey(target.pos())) {
                status = Status.SOURCE_BUSY;
                return false;
            }
        for (WorkTarget target : workTargets) claims.put(target.pos(), this);
        reserved = true;
        return true;
    }

    /**
     * Earlier validation is cleared first, so an exception here leaves nothing validated. Even a
     * zero payment pins the pump's chunk and state.
     */
    @Override
    public void validateEnergyReceived(long consumed) {
        validatedTick = validatedConsumed = validatedRevision = -1L;
        validatedPins = null;
        validateDispatch(consumed);
        if (consumed != 0L) {
            if (!planValid()) throw new IllegalStateException("Water pump plan changed before payment");
            if (!ownsReservations()) throw new IllegalStateException("Water source is not reserved");
        }
        validatedPins = freezePaidPins((ServerLevel) level, consumed);
        validatedTick = preparedTick;
        validatedConsumed = consumed;
        validatedRevision = revision;
    }

    /**
     * The first pin for a position wins, and later requests reuse it. An unloaded chunk throws
     * instead of pinning.
     */
    private static WorldPin captureWorldPin(ServerLevel server, BlockPos pos, Map<BlockPos, WorldPin> pins) {
        BlockPos immutable = pos.immutable();
        WorldPin existing = pins.get(immutable);
        if (existing != null) return existing;
        LevelChunk chunk = server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) throw new IllegalStateException("Prepared water path unloaded before validation");
        WorldPin pin = new WorldPin(immutable, chunk, chunk.getBlockState(pos));
        pins.put(immutable, pin);
        return pin;
    }

    /**
     * Pins the pump and tank chunks and states, each target with its six neighbours, every cell
     * the batch validation reads, and every block within the bounding box of each hose curve
     * segment widened by 0.045. The LinkedHashMap keeps capture order and removes duplicates.
     */
    private PaidPins freezePaidPins(ServerLevel server, long consumed) {
        BlockPos pos = getBlockPos();
        LevelChunk pumpChunk = server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (pumpChunk == null || pumpChunk.getBlockEntities().get(pos) != this)
            throw new IllegalStateException("Prepared water pump identity changed");
        LevelChunk tankChunk = null;
        BlockState tankState = null;
        Map<BlockPos, WorldPin> pins = new LinkedHashMap<>();
        if (consumed != 0L) {
            if (preparedTank != null) {
                BlockPos tankPos = preparedTank.getBlockPos();
                tankChunk = server.getChunkSource().getChunkNow(tankPos.getX() >> 4, tankPos.getZ() >> 4);
                if (tankChunk == null || tankChunk.getBlockEntities().get(tankPos) != preparedTank)
                    throw new IllegalStateException("Prepared water tank identity changed");
                tankState = tankChunk.getBlockState(tankPos);
            }
            for (WorkTarget target : workTargets) {
                captureWorldPin(server, target.pos(), pins);
                for (Direction direction : Direction.values())
                    captureWorldPin(server, target.pos().relative(direction), pins);
            }
            if (preparedAreaJob != null && !preparedAreaJob.validateBatch(preparedBatch, point -> {
                captureWorldPin(server, block(point), pins);
                return areaCell(server, point);
            })) throw new IllegalStateException("Prepared drainage path changed before validation");
            if (preparedPort != null) {
                BlockPos hoseEnd = preparedTank != null ? preparedTank.getBlockPos()
                        : preparedAreaJob == null ? workTargets.getFirst().pos() : preparedIntake;
                // A world hose's geometry only needs the end position, so a temporary End is built
                // there; a tank hose uses its stored end.
                WaterHoses.End end = preparedTank != null ? hose(preparedPort)
                        : new WaterHoses.End(hoseEnd, 0);
                Vec3[] points = WaterHoses.curve(pos, facing(), preparedPort, end);
                for (int index = 0; index < points.length - 1; index++) {
                    AABB sweep = new AABB(points[index], points[index + 1]).inflate(0.045);
                    // betweenClosed covers the geometric bounding volume, not only the hose.
                    for (BlockPos cell : BlockPos.betweenClosed(
                            BlockPos.containing(sweep.minX, sweep.minY, sweep.minZ),
                            BlockPos.containing(sweep.maxX, sweep.maxY, sweep.maxZ)))
                        captureWorldPin(server, cell, pins);
                }
            }
        }
        return new PaidPins(pumpChunk, getBlockState(), preparedTank, tankTransfer, tankChunk, tankState, List.copyOf(pins.values()),
                workTargets, preparedMove, preparedPort, newWorkState, preparedAreaJob, preparedBatch, preparedIntake);
    }

    /**
     * Returns false instead of throwing on any mismatch. It checks the tick, payment, revision and
     * pump identity first, then the plan fields by reference against the pins, then the tank or
     * targets, and finally every pinned block's chunk and state.
     */
    @Override
    public boolean validatePaidWorkPure(long consumed) {
        PaidPins pins = validatedPins;
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread() || pins == null
                || validatedTick != preparedTick || preparedTick != server.getGameTime()
                || validatedConsumed != consumed || validatedRevision != revision
                || committedTick == preparedTick || consumed < 0L || consumed > demand
                || consumed != 0L && consumed != demand) return false;
        BlockPos pos = getBlockPos();
        if (isRemoved() || getBlockState() != pins.pumpState()
                || server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != pins.pumpChunk()
                || pins.pumpChunk().getBlockEntities().get(pos) != this
                || pins.pumpChunk().getBlockState(pos) != pins.pumpState()) return false;
        // A zero payment changes nothing, so the pump's identity is enough.
        if (consumed == 0L) return true;
        if (!enabled() || revision != preparedRevision || waterMl != preparedWater || !ownsFrozenReservations()
                || preparedTank != pins.tank() || tankTransfer != pins.transfer() || workTargets != pins.targets()
                || preparedMove != pins.move() || preparedPort != pins.port() || newWorkState != pins.newState()
                || preparedAreaJob != pins.job() || preparedBatch != pins.batch() || preparedIntake != pins.intake())
            return false;
        if (preparedTank != null) {
            BlockPos tankPos = preparedTank.getBlockPos();
            WaterHoses.End end = hose(preparedPort);
            if (pins.tankChunk() == null || preparedTank.isRemoved() || preparedTank.getLevel() != server
                    || preparedTank.getBlockState() != pins.tankState()
                    || server.getChunkSource().getChunkNow(tankPos.getX() >> 4, tankPos.getZ() >> 4) != pins.tankChunk()
                    || pins.tankChunk().getBlockEntities().get(tankPos) != preparedTank
                    || pins.tankChunk().getBlockState(tankPos) != pins.tankState() || end == null
                    || end.kind() != WaterHoses.Kind.TANK || !end.pos().equals(tankPos)
                    || !end.tankId().equals(preparedTank.tankId()) || preparedTank.revision() != preparedTankRevision
                    || preparedTank.waterMl() != preparedTankWater
                    || tankTransfer == null || tankTransfer.tank() != preparedTank || tankTransfer.owner() != this
                    || tankTransfer.tick() != preparedTick || tankTransfer.beforeMl() != preparedTankWater
                    || tankTransfer.deltaMl() != (preparedMove == Move.DRAW ? -BUCKET_ML : BUCKET_ML)
                    || !preparedTank.validTransferPure(tankTransfer)
                    || (preparedMove == Move.DRAW ? waterMl > CAPACITY_ML - BUCKET_ML : waterMl < BUCKET_ML)) return false;
        } else {
            if (workTargets.isEmpty() || newWorkState == null || (preparedMove == Move.DRAW
                    ? waterMl > CAPACITY_ML - workTargets.size() * BUCKET_ML : waterMl < BUCKET_ML)) return false;
            for (WorkTarget target : workTargets)
                if (server.getChunkSource().getChunkNow(target.pos().getX() >> 4, target.pos().getZ() >> 4) != target.chunk()
                        || target.chunk().getBlockState(target.pos()) != target.oldState()) return false;
            // Uses the single-argument validateBatch; the cells it read at validation are covered
            // by the pinned world blocks checked below.
            if (preparedAreaJob != null && (preparedAreaJob != areaJob || preparedBatch.energy() != demand
                    || !preparedAreaJob.validateBatch(preparedBatch) || !intakePos().equals(preparedIntake))) return false;
        }
        for (WorldPin pin : pins.world())
            if (server.getChunkSource().getChunkNow(pin.pos().getX() >> 4, pin.pos().getZ() >> 4) != pin.chunk()
                    || pin.chunk().getBlockState(pin.pos()) != pin.state()) return false;
        return true;
    }

    /**
     * Reports whether this pump still holds any claim, flag or open tank transfer, even one left
     * over after the plan changed.
     */
    public boolean hasLiveWorkReservation() {
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()) return false;
        Map<BlockPos, WaterPumpBlockEntity> claims = RESERVATIONS.get(server);
        return reserved || tankTransfer != null || claims != null && claims.containsValue(this);
    }

    /**
     * For a tank move, the tank must still accept the transfer; world claims are checked against
     * the reservation map.
     */
    private boolean ownsReservations() {
        if (!reserved || !(level instanceof ServerLevel server)) return false;
        if (preparedTank != null) return tankTransfer != null && preparedTank.validTransfer(tankTransfer);
        return ownsFrozenReservations();
    }

    /**
     * For a tank move, only the presence of the transfer is checked. For world moves, every target
     * must still map to this pump.
     */
    private boolean ownsFrozenReservations() {
        if (!reserved || !(level instanceof ServerLevel server)) return false;
        if (preparedTank != null) return tankTransfer != null;
        Map<BlockPos, WaterPumpBlockEntity> claims = RESERVATIONS.get(server);
        if (claims == null) return false;
        for (WorkTarget target : workTargets)
            if (claims.get(target.pos()) != this) return false;
        return true;
    }

    /**
     * Runs only while the network controller is committing this pump for this payment, after a
     * matching validation in the same revision. committedTick is set before any change so
     * authorizesTankCommit can succeed, and clearing validatedTick stops the same validation from
     * committing twice.
     */
    @Override
    public void commitPaidWork(long consumed) {
        if (!PowerNetworkController.isCommittingPaidWork(this, consumed) || validatedTick < 0L || validatedTick != preparedTick
                || validatedConsumed != consumed || committedTick == preparedTick
                || revision != validatedRevision
                || consumed != 0L && !ownsFrozenReservations()
                || consumed != 0L && preparedAreaJob != null
                && (preparedAreaJob != areaJob || !preparedAreaJob.validateBatch(preparedBatch)))
            throw new IllegalStateException("Water pump has no matching validated payment");
        committedTick = preparedTick;
        committedConsumed = consumed;
        validatedTick = -1L;
        if (consumed != 0L) {
            if (preparedTank != null) {
                tankCommitAuthorized = true;
                try {
                    if (!preparedTank.applyTransferQuietly(tankTransfer))
                        throw new IllegalStateException("Reserved tank mutation failed");
                } finally {
                    tankCommitAuthorized = false;
                }
                pendingTankTransfer = tankTransfer;
            }
            for (WorkTarget target : workTargets) {
                // Writes straight into the pinned chunk with flag value 816. Neighbour and client
                // updates are left to publishPaidWork. A single move must find exactly the state
                // it planned for.
                BlockState removed = target.chunk().setBlockState(target.pos(), newWorkState, 816);
                if (preparedAreaJob == null && removed != target.oldState())
                    throw new IllegalStateException("Reserved water mutation failed");
            }
            // A tank draw adds one bucket, a world or area draw adds one per target, and a
            // discharge removes one. For example, a three-target batch at 10000 ml ends at 13000.
            waterMl += preparedMove == Move.DRAW ? (preparedTank == null ? workTargets.size() : 1) * BUCKET_ML : -BUCKET_ML;
            if (preparedAreaJob != null) preparedAreaJob.paid(preparedBatch);
            ++revision;
            nextWorkTick = preparedTick + INTERVAL_TICKS;
            pendingTargets = workTargets;
            pendingNewState = newWorkState;
            status = preparedMove == Move.DRAW ? Status.RUNNING : Status.OUTPUTTING;
        }
        // A zero payment still publishes, so RUNNING turns off.
        pendingRunning = consumed != 0L;
        pendingPublication = true;
    }

    /// Narrowly authorizes only the reserved mutation for the active paid pulse.
    public boolean authorizesTankCommit(WaterTankBlockEntity tank, WaterTankBlockEntity.Transfer transfer) {
        return tankCommitAuthorized && tank == preparedTank && transfer != null && transfer == tankTransfer
                && reserved && committedTick == preparedTick && committedConsumed == ENERGY_PER_BUCKET
                && PowerNetworkController.isCommittingPaidWork(this, ENERGY_PER_BUCKET);
    }

    /**
     * Acknowledges a commit once; a second receipt for the same tick throws.
     */
    @Override
    public void onEnergyReceived(long consumed) {
        if (committedTick != preparedTick || committedConsumed != consumed || receivedTick == committedTick
                || !pendingPublication) throw new IllegalStateException("Water receipt has no committed tick");
        receivedTick = committedTick;
    }

    /**
     * Pending fields are cleared before any notification, so a re-entrant call finds nothing to
     * publish.
     */
    @Override
    public void publishPaidWork() {
        if (!pendingPublication) return;
        pendingPublication = false;
        List<WorkTarget> changedTargets = pendingTargets;
        BlockState nextState = pendingNewState;
        pendingTargets = List.of();
        pendingNewState = null;
        WaterTankBlockEntity.Transfer changedTank = pendingTankTransfer;
        pendingTankTransfer = null;
        if (changedTank != null) {
            setChanged();
            changedTank.tank().publishTransfer(changedTank);
        }
        if (!changedTargets.isEmpty() && level instanceof ServerLevel server) {
            setChanged();
            for (WorkTarget target : changedTargets) {
                // The commit wrote chunks directly, so the client update, placement, neighbour and
                // shape updates that a normal setBlock performs are issued here for each changed
                // block.
                server.sendBlockUpdated(target.pos(), target.oldState(), nextState, Block.UPDATE_ALL);
                nextState.onPlace(server, target.pos(), target.oldState(), false);
                server.updateNeighborsAt(target.pos(), target.oldState().getBlock(), null);
                nextState.updateNeighbourShapes(server, target.pos(), 3);
                target.oldState().updateIndirectNeighbourShapes(server, target.pos(), 3);
            }
        }
        // RUNNING mirrors whether the last pulse was paid, and only changes when it differs.
        if (current() && getBlockState().getValue(WaterPumpBlock.RUNNING) != pendingRunning)
            level.setBlock(getBlockPos(), getBlockState().setValue(WaterPumpBlock.RUNNING, pendingRunning), Block.UPDATE_CLIENTS);
    }

    /**
     * Can be called repeatedly. It closes any tank transfer, then removes only the claims that map
     * to this pump for the current workTargets, so it must run before that list is replaced. It
     * drops the level's map once empty and clears any validation.
     */
    @Override
    public void closeWorkReservation() {
        if (tankTransfer != null) {
            tankTransfer.tank().closeTransfer(tankTransfer);
            tankTransfer = null;
        }
        if (reserved && level instanceof ServerLevel server) {
            Map<BlockPos, WaterPumpBlockEntity> claims = RESERVATIONS.get(server);
            if (claims != null) {
                for (WorkTarget target : workTargets) claims.remove(target.pos(), this);
                if (claims.isEmpty()) RESERVATIONS.remove(server);
            }
        }
        reserved = false;
        validatedTick = validatedConsumed = validatedRevision = -1L;
        validatedPins = null;
    }

    /**
     * Forcing pendingPublication also flushes any committed but unpublished block changes, and
     * always turns RUNNING off.
     */
    @Override
    public void networkStopped() {
        closeWorkReservation();
        demand = 0L;
        status = Status.NETWORK_LIMIT;
        pendingRunning = false;
        pendingPublication = true;
        publishPaidWork();
    }

    /**
     * Accepts whole buckets from 0 to 16000 on the current server pump, and bumps revision so open
     * plans fail.
     */
    public void restoreWater(int amount) {
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread() || !current()
                || amount < 0 || amount > CAPACITY_ML || amount % BUCKET_ML != 0)
            throw new IllegalStateException("Invalid water tank mutation");
        waterMl = amount;
        ++revision;
        setChanged();
    }

    /**
     * The status key is the lowercase constant name; for example, TANK_FULL becomes
     * status.powerworks.water_pump.tank_full.
     */
    @Override
    public void showMeter(Player player) {
        super.showMeter(player);
        player.sendSystemMessage(Component.translatable("message.powerworks.water_pump_status", waterMl, CAPACITY_ML,
                Component.translatable("status.powerworks.water_pump." + status.name().toLowerCase(Locale.ROOT))));
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.powerworks.water_pump");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new WaterPumpMenu(id, inventory, this, menuData);
    }

    /**
     * Area fields are written only in AREA mode. The pump's own coordinates are saved as an
     * anchor, so a job loaded at any other position is rejected, and the delay saved is the
     * remaining cooldown.
     */
    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("WaterMl", waterMl);
        output.putInt("DrainageMode", mode().ordinal());
        if (areaJob != null) {
            // The legacy JSON snapshot is only read on load, never written.
            output.store("DrainageJob", CompoundTag.CODEC, DrainageJobNbt.write(areaJob.checkpoint()));
            output.putInt("DrainagePumpX", getBlockPos().getX());
            output.putInt("DrainagePumpY", getBlockPos().getY());
            output.putInt("DrainagePumpZ", getBlockPos().getZ());
            output.putInt("DrainageWorkDelay", remainingWorkDelay());
        }
        ValueOutput.ValueOutputList ends = output.childrenList("WaterHoses");
        for (WaterHoses.Port port : WaterHoses.Port.values()) {
            WaterHoses.End end = hose(port);
            if (end == null) continue;
            ValueOutput saved = ends.addChild();
            saved.putInt("Port", port.ordinal());
            saved.putInt("X", end.pos().getX());
            saved.putInt("Y", end.pos().getY());
            saved.putInt("Z", end.pos().getZ());
            saved.putInt("PaidUnits", end.paidUnits());
            if (end.kind() == WaterHoses.Kind.TANK) {
                saved.putInt("Kind", end.kind().ordinal());
                saved.putString("TankId", end.tankId().toString());
            }
        }
    }

    /**
     * The client path reads only water and hoses, skips the superclass, and never holds an area
     * job. On the server, any runtime error or stack overflow while parsing drainage data leaves
     * no job and marks it invalid and pending, so the next prepareDemand pauses the pump with
     * AREA_INVALID.
     */
    @Override
    protected void loadAdditional(ValueInput input) {
        closeWorkReservation();
        if (level != null && level.isClientSide()) {
            loadTankAndHoses(input);
            areaJob = null;
            invalidArea = areaLoadPending = false;
            resetLoadedWork();
            return;
        }
        super.loadAdditional(input);
        loadTankAndHoses(input);
        areaJob = null;
        invalidArea = areaLoadPending = false;
        try {
            // A client presentation tag must never become saved drainage state.
            if (input.read(CLIENT_SYNC_KEY, Codec.PASSTHROUGH).isPresent())
                throw new IllegalArgumentException("Presentation tag is not drainage disk state");
            Optional<Dynamic<?>> compact = input.read("DrainageJob", Codec.PASSTHROUGH);
            // Area data exists if the mode is non-zero or a compact job compound is present.
            if (input.getIntOr("DrainageMode", 0) != 0 || compact.isPresent()) {
                areaLoadPending = true;
                boolean newer = compact.isPresent();
                // The compact format reads fields through DrainageJobNbt.integer. The legacy
                // format falls back to defaults, and its Integer.MIN_VALUE coordinates can never
                // match a real anchor.
                int mode = newer ? DrainageJobNbt.integer(input, "DrainageMode") : input.getIntOr("DrainageMode", 0);
                int x = newer ? DrainageJobNbt.integer(input, "DrainagePumpX") : input.getIntOr("DrainagePumpX", Integer.MIN_VALUE);
                int y = newer ? DrainageJobNbt.integer(input, "DrainagePumpY") : input.getIntOr("DrainagePumpY", Integer.MIN_VALUE);
                int z = newer ? DrainageJobNbt.integer(input, "DrainagePumpZ") : input.getIntOr("DrainagePumpZ", Integer.MIN_VALUE);
                int delay = newer ? DrainageJobNbt.integer(input, "DrainageWorkDelay") : input.getIntOr("DrainageWorkDelay", INTERVAL_TICKS);
                // The mode must be AREA, the anchor must equal this pump's position, and the delay
                // must be within 0..20.
                if (mode != Mode.AREA.ordinal() || x != getBlockPos().getX() || y != getBlockPos().getY()
                        || z != getBlockPos().getZ() || delay < 0 || delay > INTERVAL_TICKS)
                    throw new IllegalArgumentException("Invalid drainage persistence anchor or delay");
                BoundedDrainageJob.Snapshot snapshot;
                if (newer) {
                    if (!(compact.get().getValue() instanceof CompoundTag compactState))
                        throw new IllegalArgumentException("Wrong drainage compound type");
                    snapshot = DrainageJobNbt.read(compactState);
                } else {
                    String json = input.getStringOr("DrainageJobJson", "");
                    if (json.isEmpty() || json.length() > MAX_JOB_JSON_BYTES
                            || json.getBytes(StandardCharsets.UTF_8).length > MAX_JOB_JSON_BYTES)
                        throw new IllegalArgumentException("Invalid legacy drainage snapshot length");
                    snapshot = JOB_JSON.fromJson(json, BoundedDrainageJob.Snapshot.class);
                }
                // The saved intake must match today's intake, the inlet must not be a tank, and
                // any outlet must lie outside the bounds.
                if (snapshot == null || isTankHose(WaterHoses.Port.INLET)
                        || !snapshot.intake().equals(point(intakePos()))
                        || outlet != null && snapshot.bounds().contains(point(outlet.pos())))
                    throw new IllegalArgumentException("Invalid persisted drainage intake or outlet");
                areaJob = BoundedDrainageJob.restore(snapshot);
                // Replaces the full INTERVAL_TICKS delay that loadTankAndHoses set.
                restoredDelay = delay;
            }
        } catch (RuntimeException | StackOverflowError malformed) {
            areaJob = null;
            invalidArea = true;
            areaLoadPending = true;
        }
        resetLoadedWork();
    }

    /**
     * An invalid water amount loads as 0 rather than failing. At most eight entries are read, the
     * first valid entry for each port wins, and malformed entries are skipped. A tank id must be
     * 36 characters and round-trip exactly through UUID.toString, so an uppercase id is skipped.
     */
    private void loadTankAndHoses(ValueInput input) {
        int saved = input.getIntOr("WaterMl", 0);
        waterMl = saved < 0 || saved > CAPACITY_ML || saved % BUCKET_ML != 0 ? 0 : saved;
        inlet = outlet = null;
        ValueInput.ValueInputList ends = input.childrenListOrEmpty("WaterHoses");
        int readHoses = 0;
        for (ValueInput value : ends) {
            if (++readHoses > 8) break;
            int side = value.getIntOr("Port", -1);
            if (side < 0 || side > 1) continue;
            WaterHoses.Port port = WaterHoses.Port.values()[side];
            if (hose(port) != null) continue;
            BlockPos pos = new BlockPos(value.getIntOr("X", Integer.MIN_VALUE), value.getIntOr("Y", Integer.MIN_VALUE),
                    value.getIntOr("Z", Integer.MIN_VALUE));
            int paid = value.getIntOr("PaidUnits", -1);
            if (WaterHoses.validLength(getBlockPos(), pos) && paid >= 0 && paid <= 1) {
                WaterHoses.End end;
                try {
                    Optional<Dynamic<?>> type = value.read("Kind", Codec.PASSTHROUGH);
                    int kind = type.isEmpty() ? 0 : DrainageJobNbt.integer(value, "Kind");
                    if (kind < 0 || kind >= WaterHoses.Kind.values().length) continue;
                    UUID tankId = null;
                    if (kind == WaterHoses.Kind.TANK.ordinal()) {
                        String id = value.getStringOr("TankId", "");
                        if (id.length() != 36) continue;
                        tankId = UUID.fromString(id);
                        if (!tankId.toString().equals(id)) continue;
                    }
                    end = new WaterHoses.End(pos, paid, WaterHoses.Kind.values()[kind], tankId);
                } catch (RuntimeException malformed) {
                    continue;
                }
                if (port == WaterHoses.Port.INLET) inlet = end;
                else outlet = end;
            }
        }
        // Every load starts with a full cooldown unless a saved area delay replaces it.
        restoredDelay = INTERVAL_TICKS;
        // Tank hoses are rechecked on the first plan, which pauses the pump.
        tankLoadPending = isTankHose(WaterHoses.Port.INLET) || isTankHose(WaterHoses.Port.OUTLET);
    }

    /**
     * Drops any plan, payment or pending publication from before the load, and bumps revision so
     * nothing earlier can match.
     */
    private void resetLoadedWork() {
        nextWorkTick = 0L;
        ++revision;
        preparedTick = -1L;
        validatedTick = receivedTick = committedTick = -1L;
        demand = 0L;
        pendingRunning = pendingPublication = false;
        workTargets = List.of();
        pendingTargets = List.of();
        preparedAreaJob = null;
        preparedBatch = null;
        preparedIntake = null;
        newWorkState = pendingNewState = null;
        preparedTank = null;
        pendingTankTransfer = tankTransfer = null;
        tankCommitAuthorized = false;
        status = Status.IDLE;
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        components.get(DataComponents.CUSTOM_DATA);
        components.get(DataComponents.MAX_STACK_SIZE);
    }

    /**
     * Strips every pump key from item data, including the legacy JSON and the client marker.
     */
    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        output.discard("WaterMl");
        output.discard("WaterHoses");
        output.discard("DrainageMode");
        output.discard("DrainageJobJson");
        output.discard("DrainageJob");
        output.discard(CLIENT_SYNC_KEY);
        output.discard("DrainagePumpX");
        output.discard("DrainagePumpY");
        output.discard("DrainagePumpZ");
        output.discard("DrainageWorkDelay");
    }

    /**
     * When an enabled area pump is switched off with no saved delay, the remaining cooldown is
     * stored so re-enabling resumes it. For example, nextWorkTick 1012 at game time 1000 stores
     * 12. Any different state also bumps revision.
     */
    @Override
    public void setBlockState(BlockState state) {
        if (areaJob != null && level != null && state.hasProperty(WaterPumpBlock.ENABLED) && enabled()
                && !state.getValue(WaterPumpBlock.ENABLED) && restoredDelay == 0)
            restoredDelay = (int) Math.clamp(nextWorkTick - level.getGameTime(), 0, INTERVAL_TICKS);
        if (state != getBlockState()) ++revision;
        super.setBlockState(state);
    }

    @Override
    public void setRemoved() {
        // Claims and tank transfers are released before removal, and the revision bump voids any
        // open plan.
        closeWorkReservation();
        ++revision;
        super.setRemoved();
    }
}
