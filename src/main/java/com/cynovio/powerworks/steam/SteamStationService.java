/*
 * Caches, per server level and per game tick, the resolved layout of each steam station multiblock
 * so stations can read it cheaply later in that tick. prepare filters a list of power nodes down
 * to live stations, resolves them together through SteamPlantTopology with a memoizing snapshot
 * that reads only chunks already present, and stores one Stamp per controller position. stamp and
 * unchanged look that cache up and reject results from another tick, another thread, or a station
 * whose entity or controller data no longer matches; unchanged also compares each member's
 * recorded block state. describeSingle builds an uncached stamp for one station, and every entry
 * point expects the server thread.
 */
package com.cynovio.powerworks.steam;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.generation.CombustionGeneratorBlock;
import com.cynovio.powerworks.generation.SteamPlantTopology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class SteamStationService {
    /**
     * Weak keys let an entry disappear once its level is no longer strongly referenced; each level
     * holds only the latest preparation, replaced whole by every prepare call.
     */
    private static final Map<ServerLevel, Prepared> LEVELS = new WeakHashMap<>();

    private SteamStationService() {
    }

    /**
     * After clearing, stamp returns null and unchanged returns false until prepare runs again.
     */
    public static void clear() {
        LEVELS.clear();
    }

    /**
     * Must run on the server thread in the same tick that stamps are requested, because stamp
     * rejects any preparation whose tick differs from the current game time.
     */
    public static void prepare(
            ServerLevel level,
            List<PowerNodeBlockEntity> physical
    ) {
        requireServerThread(level);
        List<SteamPlantTopology.Controller> controllers = new ArrayList<>();
        for (PowerNodeBlockEntity entity : physical) {
            if (!(entity instanceof SteamStationBlockEntity station)) {
                continue;
            }
            // Skips a station from another level, one already removed, or one that is not the
            // entity now loaded at its position, for example a stale entity left in the list after
            // its block was replaced.
            if (station.getLevel() != level
                    || station.isRemoved()
                    || loadedStation(level, station.getBlockPos()) != station) {
                continue;
            }
            controllers.add(controller(station));
        }
        // Memoizes every position read, so assemblies that overlap read a cell once and the block
        // state kept beside it is the exact one later recorded in the stamp.
        Map<SteamPlantTopology.Pos, Observed> observed = new HashMap<>();
        SteamPlantTopology.Snapshot snapshot = position ->
                observed.computeIfAbsent(position, pos -> read(level, pos)).cell();
        List<SteamPlantTopology.Assembly> assemblies =
                SteamPlantTopology.resolve(controllers, snapshot);
        Map<SteamPlantTopology.Pos, Stamp> stamps = new HashMap<>();
        // One game time tags the whole preparation: both the Prepared record and every Stamp carry
        // it.
        long tick = level.getGameTime();
        for (SteamPlantTopology.Assembly assembly : assemblies) {
            stamps.put(assembly.controller().origin(), stamp(tick, assembly, observed));
        }
        // The copied map cannot be modified later, and the put discards any earlier preparation
        // for this level.
        LEVELS.put(level, new Prepared(tick, Map.copyOf(stamps)));
    }

    /**
     * Succeeds only on the server thread, in the prepared tick, when the cached controller equals
     * one rebuilt now from the station's position, facing and identity, and the station is still
     * the loaded entity there; otherwise returns null.
     */
    public static Stamp stamp(SteamStationBlockEntity station) {
        if (station == null
                || station.isRemoved()
                || !(station.getLevel() instanceof ServerLevel level)
                || !level.getServer().isSameThread()) {
            return null;
        }
        Prepared prepared = LEVELS.get(level);
        if (prepared == null || prepared.tick() != level.getGameTime()) {
            return null;
        }
        Stamp stamp = prepared.stamps().get(pos(station.getBlockPos()));
        if (stamp == null
                || !stamp.assembly().controller().equals(controller(station))
                || loadedStation(level, station.getBlockPos()) != station) {
            return null;
        }
        return stamp;
    }

    public static boolean unchanged(SteamStationBlockEntity station, Stamp stamp) {
        if (station == null
                || stamp == null
                || station.isRemoved()
                || !(station.getLevel() instanceof ServerLevel level)
                || !level.getServer().isSameThread()) {
            return false;
        }
        Prepared prepared = LEVELS.get(level);
        // The stamp must be the very instance cached for this position, so a stamp built by
        // describeSingle is never reported unchanged, even within the same tick.
        if (prepared == null || prepared.tick() != level.getGameTime()
                || stamp.tick() != level.getGameTime()
                || prepared.stamps().get(pos(station.getBlockPos())) != stamp
                || !stamp.assembly().controller().equals(controller(station))
                || loadedStation(level, station.getBlockPos()) != station) {
            return false;
        }
        // Block states are shared instances, so identity tells whether a member changed.
        for (MemberState member : stamp.memberStates()) {
            // A member recorded as unloaded has a null state and still matches while its chunk
            // stays absent; a member whose chunk has since unloaded reads null and no longer
            // matches.
            if (loadedState(level, member.pos()) != member.state()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Validates one station on its own without touching the cache, so unchanged will reject the
     * result; the stamp still carries the current tick.
     */
    public static Stamp describeSingle(
            ServerLevel level,
            SteamStationBlockEntity station
    ) {
        requireServerThread(level);
        if (station == null
                || station.getLevel() != level
                || station.isRemoved()
                || loadedStation(level, station.getBlockPos()) != station) {
            return null;
        }
        Map<SteamPlantTopology.Pos, Observed> observed = new HashMap<>();
        SteamPlantTopology.Assembly assembly = SteamPlantTopology.validate(
                controller(station),
                position ->
                        observed.computeIfAbsent(position, pos -> read(level, pos)).cell()
        );
        return stamp(level.getGameTime(), assembly, observed);
    }

    /**
     * Fetches the chunk without loading it; returns null above or below build height, in an absent
     * chunk, when the block is not the steam generator, or when the entity is missing, removed or
     * bound to another level. Shifting by four gives the chunk index: x = 17 gives 1, x = -1 gives
     * -1.
     */
    public static SteamStationBlockEntity loadedStation(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null
                || pos.getY() < level.getMinY()
                || pos.getY() > level.getMaxY()) {
            return null;
        }
        var chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null
                || chunk.getBlockState(pos).getBlock() != Powerworks.STEAM_GENERATOR) {
            return null;
        }
        BlockEntity entity = chunk.getBlockEntity(
                pos,
                LevelChunk.EntityCreationType.CHECK
        );
        return entity instanceof SteamStationBlockEntity station
                && !station.isRemoved()
                && station.getLevel() == level
                ? station
                : null;
    }

    /**
     * Keeps member order and attaches the block state captured during resolution, or null when
     * that position was never read or was unloaded.
     */
    private static Stamp stamp(
            long tick,
            SteamPlantTopology.Assembly assembly,
            Map<SteamPlantTopology.Pos, Observed> observed
    ) {
        List<MemberState> members = new ArrayList<>(assembly.members().size());
        for (SteamPlantTopology.Pos pos : assembly.members()) {
            Observed member = observed.get(pos);
            members.add(new MemberState(pos, member == null ? null : member.state()));
        }
        return new Stamp(tick, assembly, members);
    }

    private static SteamPlantTopology.Controller controller(
            SteamStationBlockEntity station
    ) {
        return new SteamPlantTopology.Controller(
                pos(station.getBlockPos()),
                facing(station.facing()),
                station.identity()
        );
    }

    /**
     * An absent chunk or out-of-range height yields an unloaded cell with no state; otherwise the
     * cell gets a role, a facing when the block has one, and an identity only for a controller
     * whose entity is loaded.
     */
    private static Observed read(ServerLevel level, SteamPlantTopology.Pos pos) {
        BlockState state = loadedState(level, pos);
        if (state == null) {
            return new Observed(SteamPlantTopology.Cell.unloaded(), null);
        }
        SteamPlantTopology.Role role = state.getBlock() == Powerworks.STEAM_GENERATOR
                ? SteamPlantTopology.Role.CONTROLLER
                : state.getBlock() == Powerworks.STEAM_BOILER
                ? SteamPlantTopology.Role.BOILER
                : state.getBlock() == Powerworks.STEAM_TURBINE
                ? SteamPlantTopology.Role.TURBINE
                : state.getBlock() == Powerworks.STEAM_CONDENSER
                ? SteamPlantTopology.Role.CONDENSER
                : state.getBlock() == Powerworks.STEAM_CASING
                ? SteamPlantTopology.Role.CASING
                : SteamPlantTopology.Role.OTHER;
        // Any block carrying the FACING property contributes a facing, and a vertical value would
        // make facing throw.
        SteamPlantTopology.Facing facing = state.hasProperty(CombustionGeneratorBlock.FACING)
                ? facing(state.getValue(CombustionGeneratorBlock.FACING))
                : null;
        SteamStationBlockEntity station = role == SteamPlantTopology.Role.CONTROLLER
                ? loadedStation(level, blockPos(pos))
                : null;
        UUID identity = station == null ? null : station.identity();
        return new Observed(
                new SteamPlantTopology.Cell(true, role, facing, identity),
                state
        );
    }

    private static BlockState loadedState(
            ServerLevel level,
            SteamPlantTopology.Pos pos
    ) {
        // Out-of-range heights count as unloaded instead of being passed to the chunk.
        if (pos.y() < level.getMinY() || pos.y() > level.getMaxY()) {
            return null;
        }
        var chunk = level.getChunkSource().getChunkNow(pos.x() >> 4, pos.z() >> 4);
        return chunk == null ? null : chunk.getBlockState(blockPos(pos));
    }

    private static SteamPlantTopology.Pos pos(BlockPos pos) {
        return new SteamPlantTopology.Pos(pos.getX(), pos.getY(), pos.getZ());
    }

    private static BlockPos blockPos(SteamPlantTopology.Pos pos) {
        return new BlockPos(pos.x(), pos.y(), pos.z());
    }

    /**
     * Only the four horizontal directions map; UP or DOWN throws IllegalArgumentException, which
     * escapes through controller and read.
     */
    private static SteamPlantTopology.Facing facing(Direction direction) {
        return switch (direction) {
            case NORTH -> SteamPlantTopology.Facing.NORTH;
            case EAST -> SteamPlantTopology.Facing.EAST;
            case SOUTH -> SteamPlantTopology.Facing.SOUTH;
            case WEST -> SteamPlantTopology.Facing.WEST;
            default -> throw new IllegalArgumentException(
                    "Station facing must be horizontal"
            );
        };
    }

    /**
     * Throws, unlike stamp and unchanged, which answer null or false when called off the server
     * thread.
     */
    private static void requireServerThread(ServerLevel level) {
        if (level == null || !level.getServer().isSameThread()) {
            throw new IllegalStateException(
                    "Station validation requires the server thread"
            );
        }
    }

    /**
     * Pairs the stamp map with the tick it was built for, so a later tick invalidates all of them
     * at once.
     */
    private record Prepared(
            long tick,
            Map<SteamPlantTopology.Pos, Stamp> stamps
    ) {
    }

    public record Stamp(
            long tick,
            SteamPlantTopology.Assembly assembly,
            List<MemberState> memberStates
    ) {
        public Stamp {
            // The defensive copy fixes the member list, so later changes to the caller's list
            // cannot alter a cached stamp.
            memberStates = List.copyOf(memberStates);
        }

        public SteamPlantTopology.Status status() {
            return assembly.status();
        }
    }

    public record MemberState(
            SteamPlantTopology.Pos pos,
            BlockState state
    ) {
    }

    /**
     * Pairs the topology cell with the raw block state, so a single read serves both resolution
     * and the member states in the stamp.
     */
    private record Observed(
            SteamPlantTopology.Cell cell,
            BlockState state
    ) {
    }
}
