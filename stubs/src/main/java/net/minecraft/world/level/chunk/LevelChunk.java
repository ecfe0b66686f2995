// Stand-in for Minecraft's LevelChunk: the block states and the live block entity map of one loaded chunk.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import org.jetbrains.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
    public enum EntityCreationType { IMMEDIATE, QUEUED, CHECK }

    /** What an unloaded chunk keeps: its states, and its block entities as saved NBT. */
    public record SavedChunk(Map<Long, BlockState> states, List<CompoundTag> blockEntities) {}

    private final Level level;
    private final Map<Long, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private int highestY = Integer.MIN_VALUE;

    public LevelChunk(Level level) {
        this.level = level;
    }

    @Override public int getHeight() { return level.getHeight(); }

    @Override public int getMinY() { return level.getMinY(); }

    /** Upper bound of the Y of any non-air block ever set here. */
    public int getHighestY() { return highestY; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Keys are the full packed position, so a position outside this chunk's columns reads as
        // air unless it was set on this object, whereas Minecraft's LevelChunk masks X and Z to
        // the chunk.
        return states.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Stores the state and keeps block entities in step; returns the old state, or null if nothing changed. */
    @Override
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // Unlike Minecraft's LevelChunk, which keeps blocks in sections and updates heightmaps and
        // light on a change, this stub stores states in a map by packed position and updates
        // neither.
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return null;
        if (state.isAir()) states.remove(pos.asLong());
        else {
            states.put(pos.asLong(), state);
            highestY = Math.max(highestY, pos.getY());
        }
        Block block = state.getBlock();
        boolean blockChanged = !old.is(block);
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (blockChanged && old.hasBlockEntity()) {
            if (!level.isClientSide() && (flags & Block.UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS) == 0) {
                BlockEntity entity = getBlockEntity(pos, EntityCreationType.CHECK);
                if (entity != null) entity.preRemoveSideEffects(pos, old);
            }
            removeBlockEntity(pos);
        }
        if (blockChanged && level instanceof ServerLevel server && ((flags & Block.UPDATE_NEIGHBORS) != 0 || moved))
            old.affectNeighborsAfterRemoval(server, pos, moved);
        if (!getBlockState(pos).is(block)) return null;
        if (!level.isClientSide() && (flags & Block.UPDATE_SKIP_ON_PLACE) == 0) state.onPlace(level, pos, old, moved);
        if (state.hasBlockEntity()) {
            BlockEntity entity = getBlockEntity(pos, EntityCreationType.CHECK);
            if (entity != null && !entity.getType().isValid(state)) {
                removeBlockEntity(pos);
                entity = null;
            }
            if (entity == null) {
                entity = ((EntityBlock) block).newBlockEntity(pos, state);
                if (entity != null) addAndRegisterBlockEntity(entity);
            } else {
                entity.setBlockState(state);
            }
        }
        return old;
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return getBlockEntity(pos, EntityCreationType.IMMEDIATE); }

    /** CHECK only returns an existing entity; IMMEDIATE creates a missing one for a block that should have it. */
    public @Nullable BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creationType) {
        BlockEntity entity = blockEntities.get(pos);
        if (entity == null) {
            if (creationType == EntityCreationType.IMMEDIATE) {
                BlockState state = getBlockState(pos);
                if (state.hasBlockEntity()) {
                    entity = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                    if (entity != null) addAndRegisterBlockEntity(entity);
                }
            }
        } else if (entity.isRemoved()) {
            blockEntities.remove(pos);
            return null;
        }
        return entity;
    }

    /** A copy of the non-air states of this chunk by position. */
    public Map<BlockPos, BlockState> getBlockStates() {
        Map<BlockPos, BlockState> copy = new java.util.LinkedHashMap<>();
        states.forEach((key, state) -> copy.put(BlockPos.of(key), state));
        return copy;
    }

    /** The live map (the mod compares entries by identity). */
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public void addAndRegisterBlockEntity(BlockEntity entity) {
        BlockPos pos = entity.getBlockPos();
        // Minecraft logs a warning before ignoring such an entity, while this stub ignores it
        // silently.
        if (!getBlockState(pos).hasBlockEntity()) return;
        entity.setLevel(level);
        entity.clearRemoved();
        BlockEntity old = blockEntities.put(pos.immutable(), entity);
        if (old != null && old != entity) {
            old.setRemoved();
            level.trackBlockEntity(old, false);
        }
        level.trackBlockEntity(entity, true);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(pos);
        if (entity != null) {
            entity.setRemoved();
            level.trackBlockEntity(entity, false);
        }
    }

    public SavedChunk save() {
        List<CompoundTag> tags = new ArrayList<>();
        for (BlockEntity entity : blockEntities.values())
            if (!entity.isRemoved()) tags.add(entity.saveWithFullMetadata(level.registryAccess()));
        return new SavedChunk(new HashMap<>(states), tags);
    }

    public void restore(SavedChunk saved) {
        states.putAll(saved.states());
        for (long key : states.keySet()) highestY = Math.max(highestY, BlockPos.getY(key));
        for (CompoundTag tag : saved.blockEntities()) {
            BlockPos pos = BlockEntity.getPosFromTag(tag);
            BlockEntity entity = BlockEntity.loadStatic(pos, getBlockState(pos), tag, level.registryAccess());
            if (entity != null) addAndRegisterBlockEntity(entity);
        }
    }
}
