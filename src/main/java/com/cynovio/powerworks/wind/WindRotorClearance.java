/*
 * Checks whether any other turbine's rotor volume overlaps this turbine's rotor volume. It scans
 * the block entities of chunks within a fixed radius that are already loaded. inspect builds its
 * own box with bounds, then walks those chunks without loading any. It skips every entry that is
 * not a live turbine sitting at its own map key, and compares the boxes of the rest. The walk ends
 * early with a budget status once a fixed number of block entities has been visited.
 */
package com.cynovio.powerworks.wind;

import com.cynovio.powerworks.generation.WindTurbineSize;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

/**
 * Overlap check between the rotor planes of nearby turbines.
 * <p>
 * The search area is sized for two LARGE rotors, and the number of inspected
 * block entities is capped.
 */
public final class WindRotorClearance {
    /**
     * Every block entity visited counts toward this cap, whatever its type. A crowded area can
     * therefore report BUDGET_LIMIT even when no turbine overlaps.
     */
    public static final int MAX_INSPECTED_BLOCK_ENTITIES = 256;
    /**
     * Covers two large rotors side by side plus two blocks of margin; for example, a rotor radius
     * of 5 would give 12.
     */
    private static final int SEARCH_RADIUS = WindTurbineSize.LARGE.rotorRadiusBlocks() * 2 + 2;

    private WindRotorClearance() {
    }

    /**
     * A problem status, or {@code null} when no other turbine's rotor bounds
     * intersect this turbine's rotor bounds.
     */
    public static WindValidation.Status inspect(ServerLevel level, WindTurbineBlockEntity turbine) {
        BlockPos pos = turbine.getBlockPos();
        AABB ownVolume = bounds(pos, turbine.facing(), turbine.size());
        // Shifting right by 4 floor-divides block coordinates into chunk coordinates, negatives
        // included. For example, x = 20 with a radius of 12 gives chunks (8 >> 4) = 0 through (32
        // >> 4) = 2.
        int chunkMinX = (pos.getX() - SEARCH_RADIUS) >> 4;
        int chunkMaxX = (pos.getX() + SEARCH_RADIUS) >> 4;
        int chunkMinZ = (pos.getZ() - SEARCH_RADIUS) >> 4;
        int chunkMaxZ = (pos.getZ() + SEARCH_RADIUS) >> 4;
        int inspected = 0;
        for (int chunkX = chunkMinX; chunkX <= chunkMaxX; chunkX++) {
            for (int chunkZ = chunkMinZ; chunkZ <= chunkMaxZ; chunkZ++) {
                // getChunkNow only returns chunks that are already loaded, so this scan never
                // loads terrain. Turbines in unloaded chunks are not counted.
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) {
                    continue;
                }
                for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
                    // The check runs before the increment, so exactly MAX_INSPECTED_BLOCK_ENTITIES
                    // entries are examined. The next entry returns BUDGET_LIMIT instead of being
                    // looked at.
                    if (inspected == MAX_INSPECTED_BLOCK_ENTITIES) {
                        return WindValidation.Status.BUDGET_LIMIT;
                    }
                    inspected++;
                    BlockEntity entity = entry.getValue();
                    // Skips this turbine itself, other block entity types, removed entities,
                    // entities from another level, and entries whose map key disagrees with the
                    // entity's own position.
                    if (entity == turbine || !(entity instanceof WindTurbineBlockEntity)
                        || entity.isRemoved() || entity.getLevel() != level
                        || !entry.getKey().equals(entity.getBlockPos())) {
                        continue;
                    }
                    // Facing and size come from the block state at the map key, so the other
                    // turbine's box uses the same inputs as its own validation.
                    BlockState state = chunk.getBlockState(entry.getKey());
                    // The pattern match also guards against a state that no longer holds a turbine
                    // block.
                    if (state.getBlock() instanceof WindTurbineBlock block
                        && ownVolume.intersects(bounds(entry.getKey(), state.getValue(WindTurbineBlock.FACING), block.size()))) {
                        return WindValidation.Status.OBSTRUCTED;
                    }
                }
            }
        }
        // Null means no overlap was found within the searched, loaded chunks.
        return null;
    }

    /**
     * Builds a box one block thick along the facing axis, centred on the hub block in front of
     * origin, and extending the rotor radius vertically and sideways. For example, origin (0,64,0)
     * facing east with radius 3 gives x 1..2, y 61.5..67.5 and z -2.5..3.5.
     */
    private static AABB bounds(BlockPos origin, Direction facing, WindTurbineSize size) {
        double centerX = origin.getX() + 0.5 + facing.getStepX();
        double centerY = origin.getY() + 0.5;
        double centerZ = origin.getZ() + 0.5 + facing.getStepZ();
        double radius = size.rotorRadiusBlocks();
        double horizontalX = facing.getAxis() == Direction.Axis.X ? 0.5 : radius;
        double horizontalZ = facing.getAxis() == Direction.Axis.Z ? 0.5 : radius;
        return new AABB(
            centerX - horizontalX,
            centerY - radius,
            centerZ - horizontalZ,
            centerX + horizontalX,
            centerY + radius,
            centerZ + horizontalZ
        );
    }
}
