/*
 * Finds and validates the turbine standing on a wind base, caching each base's result per level
 * for the current game tick. findAtBase returns a cached lookup, or scans while fewer than
 * MAX_SAMPLES_PER_LEVEL_TICK bases are recorded this tick. A scan climbs the tower, checks rotor
 * disc clearance and overlap with WindRotorClearance, then measures exposure. It pushes the
 * outcome into the turbine through sampleValid or sampleInvalid. statusAtBase only reads the
 * cache, and a change in game time empties it.
 */
package com.cynovio.powerworks.wind;

import com.cynovio.powerworks.block.PowerNodeBlock;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Per-tick, per-level budgeted lookup of the turbine above a wind base. Each
 * base is scanned and sampled at most once per tick, and only a fixed number
 * of bases are scanned per tick.
 */
public final class WindTurbineService {
    /**
     * Weak keys let an unloaded level's budget be collected.
     */
    private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();
    private static final Direction[] HORIZONTAL = {
        Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
    };

    private WindTurbineService() {
    }

    public static WindTurbineBlockEntity findAtBase(ServerLevel level, BlockPos basePos) {
        if (level == null || basePos == null) {
            return null;
        }
        Budget budget = budget(level);
        // Keyed by the packed base position. Repeat calls in the same tick reuse the lookup, so a
        // turbine is sampled at most once per tick and failures are not retried.
        Lookup existing = budget.lookups.get(basePos.asLong());
        if (existing != null) {
            return existing.turbine.get();
        }
        // Failed lookups count toward the limit too. Once the limit is reached, any new base gets
        // null for the rest of the tick.
        if (budget.lookups.size() >= WindValidation.MAX_SAMPLES_PER_LEVEL_TICK) {
            return null;
        }
        Lookup result = scan(level, basePos);
        budget.lookups.put(basePos.asLong(), result);
        return result.turbine.get();
    }

    /**
     * Never scans. It tells an exhausted budget apart from a base not yet looked up.
     */
    public static WindValidation.Status statusAtBase(ServerLevel level, BlockPos basePos) {
        if (level == null || basePos == null) {
            return WindValidation.Status.NO_BASE;
        }
        Budget budget = budget(level);
        Lookup result = budget.lookups.get(basePos.asLong());
        if (result == null) {
            return budget.lookups.size() >= WindValidation.MAX_SAMPLES_PER_LEVEL_TICK
                ? WindValidation.Status.BUDGET_LIMIT : WindValidation.Status.NOT_SAMPLED;
        }
        WindTurbineBlockEntity turbine = result.turbine.get();
        // A still-reachable turbine reports its live status, which onEnergyUsed may have changed
        // since the scan. Otherwise the scan-time status is returned.
        return turbine == null ? result.status : turbine.lastStatus();
    }

    public static void clear() {
        BUDGETS.clear();
    }

    private static Budget budget(ServerLevel level) {
        Budget result = BUDGETS.computeIfAbsent(level, ignored -> new Budget());
        // The reset is driven by a change in game time, so the first call of each tick empties
        // that level's cache.
        if (result.tick != level.getGameTime()) {
            result.tick = level.getGameTime();
            result.lookups.clear();
        }
        return result;
    }

    /**
     * The base must be loaded and be a WIND_BASE node. The first block that is not a tower block
     * decides the result. For example, base at y=64, towers at 65..69 and the turbine at 70 gives
     * height 6.
     */
    private static Lookup scan(ServerLevel level, BlockPos basePos) {
        BlockState baseState = loadedState(level, basePos);
        if (baseState == null) {
            return Lookup.failed(WindValidation.Status.UNLOADED);
        }
        if (!(baseState.getBlock() instanceof PowerNodeBlock node)
            || node.kind() != PowerNodeBlock.Kind.WIND_BASE) {
            return Lookup.failed(WindValidation.Status.NO_BASE);
        }
        for (int height = 1; height <= WindValidation.MAX_TOWER_HEIGHT; height++) {
            BlockPos cursor = basePos.above(height);
            BlockState state = loadedState(level, cursor);
            if (state == null) {
                return Lookup.failed(WindValidation.Status.UNLOADED);
            }
            if (state.getBlock() instanceof WindTowerBlock) {
                continue;
            }
            if (state.getBlock() instanceof WindTurbineBlock) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(
                    cursor.getX() >> 4, cursor.getZ() >> 4);
                BlockEntity raw = chunk.getBlockEntity(
                    cursor, LevelChunk.EntityCreationType.CHECK);
                if (!(raw instanceof WindTurbineBlockEntity turbine) || turbine.isRemoved()) {
                    return Lookup.failed(WindValidation.Status.UNLOADED);
                }
                // height is the turbine's offset above the base, compared with the size's required
                // tower height.
                if (height < turbine.size().towerHeightBlocks()) {
                    turbine.sampleInvalid(height, WindValidation.Status.TOO_SHORT);
                } else {
                    validateRotor(level, turbine, height);
                }
                // The weak reference keeps the cache from holding a block entity alive.
                return new Lookup(new WeakReference<>(turbine), turbine.lastStatus());
            }
            // Any other block interrupts the tower.
            return Lookup.failed(WindValidation.Status.TOWER_GAP);
        }
        return Lookup.failed(WindValidation.Status.TOO_TALL);
    }

    /**
     * Checks run in order: disc clearance, overlap with other turbines, then exposure. The first
     * failure is reported through sampleInvalid and ends validation.
     */
    private static void validateRotor(ServerLevel level, WindTurbineBlockEntity turbine, int height) {
        // The disc lies in front of the turbine, spanned by the clockwise horizontal direction and
        // the vertical.
        BlockPos hub = turbine.getBlockPos().relative(turbine.facing());
        Direction horizontal = turbine.facing().getClockWise();
        int radius = turbine.size().rotorClearanceRadiusBlocks();
        for (int side = -radius; side <= radius; side++) {
            for (int vertical = -radius; vertical <= radius; vertical++) {
                // Only positions inside the rotor disc need to be clear.
                if (side * side + vertical * vertical > radius * radius) {
                    continue;
                }
                // For example, radius 2 checks 13 positions, and offsets such as (2,1) are skipped
                // since 5 > 4.
                BlockState state = loadedState(level, hub.relative(horizontal, side).above(vertical));
                if (state == null) {
                    turbine.sampleInvalid(height, WindValidation.Status.UNLOADED);
                    return;
                }
                // Any non-air block counts as an obstruction.
                if (!state.isAir()) {
                    turbine.sampleInvalid(height, WindValidation.Status.OBSTRUCTED);
                    return;
                }
            }
        }
        WindValidation.Status overlap = WindRotorClearance.inspect(level, turbine);
        if (overlap != null) {
            turbine.sampleInvalid(height, overlap);
            return;
        }
        // Probes 12 points at turbine height: four directions at distances 4, 8 and 12. For
        // example, 9 air probes gives exposure 0.75.
        int sampled = 0;
        int exposed = 0;
        for (Direction direction : HORIZONTAL) {
            for (int distance = 4; distance <= 12; distance += 4) {
                BlockState state = loadedState(
                    level, turbine.getBlockPos().relative(direction, distance));
                if (state == null) {
                    turbine.sampleInvalid(height, WindValidation.Status.UNLOADED);
                    return;
                }
                sampled++;
                if (state.isAir()) {
                    exposed++;
                }
            }
        }
        turbine.sampleValid(height, exposed / (double) sampled);
    }

    private static BlockState loadedState(ServerLevel level, BlockPos pos) {
        // Positions outside the build height are treated like unloaded ones, so callers report
        // UNLOADED.
        if (pos.getY() < level.getMinY() || pos.getY() > level.getMaxY()) {
            return null;
        }
        LevelChunk chunk = level.getChunkSource().getChunkNow(
            pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockState(pos);
    }

    private static final class Budget {
        long tick = Long.MIN_VALUE;
        final Map<Long, Lookup> lookups = new HashMap<>();
    }

    /**
     * failed stores an empty reference, so get() returns null and statusAtBase falls back to the
     * stored status.
     */
    private record Lookup(
        WeakReference<WindTurbineBlockEntity> turbine,
        WindValidation.Status status
    ) {
        static Lookup failed(WindValidation.Status status) {
            return new Lookup(new WeakReference<>(null), status);
        }
    }
}
