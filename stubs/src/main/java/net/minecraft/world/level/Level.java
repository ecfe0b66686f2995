// Stand-in for Minecraft's Level: block states, chunks, block entities, entities, time and weather of one dimension.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    private static final Direction[] UPDATE_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP,
            Direction.NORTH, Direction.SOUTH};

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final boolean clientSide;
    private final ChunkSource chunkSource;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Long, LevelChunk.SavedChunk> savedChunks = new HashMap<>();
    private final Set<BlockEntity> tickingBlockEntities = new LinkedHashSet<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    protected final RandomSource random = RandomSource.create();
    private final EnvironmentAttributeSystem environmentAttributes = new EnvironmentAttributeSystem();
    private Holder<Biome> biome = new Holder.Reference<>(ResourceKey.create(Registries.BIOME,
            Identifier.withDefaultNamespace("plains")), new Biome(0.8F, true));
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel;
    protected float thunderLevel;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess,
            boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.clientSide = clientSide;
        this.chunkSource = createChunkSource();
    }

    protected ChunkSource createChunkSource() { return new ChunkSource(this); }

    // ---- identity, registries, server

    public ResourceKey<Level> dimension() { return dimension; }

    @Override public DimensionType dimensionType() { return dimensionType; }

    @Override public RegistryAccess registryAccess() { return registryAccess; }

    @Override public boolean isClientSide() { return clientSide; }

    /**
     * Always null in this stub, while the game's server level returns the server that runs it.
     */
    public @Nullable MinecraftServer getServer() { return null; }

    @Override public RandomSource getRandom() { return random; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public EnvironmentAttributeSystem environmentAttributes() { return environmentAttributes; }

    @Override public int getHeight() { return dimensionType.height(); }

    @Override public int getMinY() { return dimensionType.minY(); }

    @Override public void close() {}

    // ---- time and weather (setters are what a harness uses)

    @Override public long getGameTime() { return gameTime; }

    @Override public long getDayTime() { return dayTime; }

    public long getDefaultClockTime() { return dayTime; }

    public void setGameTime(long time) { gameTime = time; }

    public void setDayTime(long time) { dayTime = time; }

    /**
     * The partial tick is ignored, while the game blends the previous and current rain level by
     * it.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }

    /** As in the game, thunder only counts while it rains: the thunder level is scaled by the rain level. */
    public float getThunderLevel(float partialTick) { return thunderLevel * getRainLevel(partialTick); }

    public void setRainLevel(float level) { rainLevel = Math.clamp(level, 0.0F, 1.0F); }

    public void setThunderLevel(float level) { thunderLevel = Math.clamp(level, 0.0F, 1.0F); }

    /**
     * Every position gets the same single biome here, while the game looks the biome up per
     * position.
     */
    @Override public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    public void setBiome(Holder<Biome> biome) { this.biome = biome; }

    // ---- chunks

    public ChunkSource getChunkSource() { return chunkSource; }

    @Override
    public @Nullable ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return load ? loadChunk(x, z) : chunks.get(chunkKey(x, z));
    }

    /** The chunk, loaded on first use: a saved copy (see unloadChunk) is restored, else a new empty chunk is made. */
    public LevelChunk loadChunk(int x, int z) {
        long key = chunkKey(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk != null) return chunk;
        chunk = new LevelChunk(this);
        chunks.put(key, chunk);
        LevelChunk.SavedChunk saved = savedChunks.remove(key);
        if (saved != null) chunk.restore(saved);
        return chunk;
    }

    public LevelChunk getChunkAt(BlockPos pos) { return loadChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override public boolean hasChunk(int x, int z) { return chunks.containsKey(chunkKey(x, z)); }

    public Collection<LevelChunk> loadedChunks() { return List.copyOf(chunks.values()); }

    /**
     * Harness: unloads a chunk. Its block entities are saved to NBT with saveWithFullMetadata and marked removed;
     * the next use of the chunk loads them back as new objects. Returns false if the chunk was not loaded.
     */
    public boolean unloadChunk(int x, int z) {
        long key = chunkKey(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) return false;
        LevelChunk.SavedChunk saved = chunk.save();
        chunks.remove(key);
        for (BlockEntity entity : chunk.getBlockEntities().values()) {
            tickingBlockEntities.remove(entity);
            entity.setRemoved();
        }
        chunk.getBlockEntities().clear();
        savedChunks.put(key, saved);
        return true;
    }

    private @Nullable LevelChunk loadedChunkAt(BlockPos pos) { return chunks.get(chunkKey(pos.getX() >> 4, pos.getZ() >> 4)); }

    private static long chunkKey(int x, int z) { return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32; }

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        LevelChunk chunk = clientSide ? loadedChunkAt(pos) : getChunkAt(pos);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, flags);
        if (old == null) return false;
        if (getBlockState(pos) == state) {
            if ((flags & Block.UPDATE_CLIENTS) != 0 && (!clientSide || (flags & Block.UPDATE_INVISIBLE) == 0))
                sendBlockUpdated(pos, old, state, flags);
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
                blockUpdated(pos, old.getBlock());
                if (!clientSide && state.hasAnalogOutputSignal()) updateNeighbourForOutputSignal(pos, state.getBlock());
            }
            if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
                int shapeFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
                state.updateNeighbourShapes(this, pos, shapeFlags, recursionLeft - 1);
            }
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(),
                Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        if (dropBlock && !clientSide) {
            BlockEntity entity = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, entity, breaker, ItemStack.EMPTY);
        }
        // Unlike the game's destroyBlock, this sends no break particles or sound event and no
        // block-destroy game event.
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        LevelChunk chunk = clientSide ? loadedChunkAt(pos) : getChunkAt(pos);
        return chunk == null ? null : chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
    }

    public void setBlockEntity(BlockEntity entity) {
        if (!isOutsideBuildHeight(entity.getBlockPos())) getChunkAt(entity.getBlockPos()).addAndRegisterBlockEntity(entity);
    }

    /** Called by chunks when a block entity joins or leaves the level; the set keeps ticking order. */
    public void trackBlockEntity(BlockEntity entity, boolean added) {
        if (added) tickingBlockEntities.add(entity);
        else tickingBlockEntities.remove(entity);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity entity : new ArrayList<>(tickingBlockEntities)) {
            if (entity.isRemoved() || entity.getLevel() != this) continue;
            BlockPos pos = entity.getBlockPos();
            LevelChunk chunk = loadedChunkAt(pos);
            if (chunk == null) continue;
            BlockState state = chunk.getBlockState(pos);
            if (!entity.getType().isValid(state) || !(state.getBlock() instanceof EntityBlock block)) continue;
            BlockEntityTicker ticker = block.getTicker(this, state, (BlockEntityType) entity.getType());
            if (ticker != null) ticker.tick(this, pos, state, entity);
        }
    }

    /** Sends the change of a block to clients; the server level tells every player's client. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    // ---- neighbour and shape updates

    @Override
    public void blockUpdated(BlockPos pos, Block block) { updateNeighborsAt(pos, block, null); }

    public void updateNeighborsAt(BlockPos pos, Block block, @Nullable Orientation orientation) {
        updateNeighborsAtExceptFromFacing(pos, block, null, orientation);
    }

    public void updateNeighborsAtExceptFromFacing(BlockPos pos, Block block, Direction skip, @Nullable Orientation orientation) {
        // Neighbours are notified at once, and nested updates recurse directly, while the game
        // queues these through its neighbour updater.
        for (Direction direction : UPDATE_ORDER)
            if (direction != skip) neighborChanged(pos.relative(direction), block, orientation);
    }

    public void neighborChanged(BlockPos pos, Block source, @Nullable Orientation orientation) {
        if (!clientSide) neighborChanged(getBlockState(pos), pos, source, orientation, false);
    }

    public void neighborChanged(BlockState state, BlockPos pos, Block source, @Nullable Orientation orientation,
            boolean movedByPiston) {
        if (!clientSide) state.handleNeighborChanged(this, pos, source, orientation, movedByPiston);
    }

    @Override
    public void neighborShapeChanged(Direction direction, BlockPos pos, BlockPos neighbourPos, BlockState neighbourState,
            int flags, int recursionLeft) {
        BlockState state = getBlockState(pos);
        BlockState updated = state.updateShape(this, this, pos, direction, neighbourPos, neighbourState, random);
        Block.updateOrDestroy(state, updated, this, pos, flags, recursionLeft);
    }

    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos next = pos.relative(direction);
            if (!hasChunkAt(next)) continue;
            BlockState state = getBlockState(next);
            if (state.is(Blocks.COMPARATOR)) {
                neighborChanged(state, next, block, null, false);
            } else if (state.isRedstoneConductor(this, next)) {
                BlockPos behind = next.relative(direction);
                BlockState target = getBlockState(behind);
                if (target.is(Blocks.COMPARATOR)) neighborChanged(target, behind, block, null, false);
            }
        }
    }

    // ---- sky

    /** True when every block from pos up to the top lets sky light straight down (as full sky light would). */
    @Override
    public boolean canSeeSky(BlockPos pos) {
        if (!dimensionType.hasSkyLight()) return false;
        LevelChunk chunk = loadedChunkAt(pos);
        if (chunk == null) return true;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(pos.getX(), pos.getY(), pos.getZ());
        for (int y = Math.max(pos.getY(), getMinY()); y <= chunk.getHighestY(); y++) {
            BlockState state = chunk.getBlockState(cursor.set(pos.getX(), y, pos.getZ()));
            if (!state.isAir() && !state.propagatesSkylightDown()) return false;
        }
        return true;
    }

    // ---- entities

    public boolean addFreshEntity(Entity entity) {
        Entity present = entities.get(entity.getUUID());
        if (present != null && present != entity && !present.isRemoved()) return false;
        entities.put(entity.getUUID(), entity);
        return true;
    }

    public @Nullable Entity getEntity(UUID id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public @Nullable Entity getEntity(int id) {
        for (Entity entity : entities.values()) if (entity.getId() == id && !entity.isRemoved()) return entity;
        return null;
    }

    public List<Entity> getAllEntities() { return entities.values().stream().filter(e -> !e.isRemoved()).toList(); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities())
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity)))
                found.add(type.cast(entity));
        return found;
    }

    protected void removeEntityEntry(Entity entity) { entities.remove(entity.getUUID(), entity); }

    /** Ticks every live entity the predicate admits and forgets removed ones. */
    protected void tickEntities(Predicate<Entity> ticked) {
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!entity.isRemoved() && ticked.test(entity)) entity.tick();
        }
        entities.values().removeIf(Entity::isRemoved);
    }

    /** No entity whose box meets the block's collision shape at pos (items and orbs aside, as in the game). */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        if (shape.isEmpty()) return true;
        List<AABB> boxes = shape.move(pos).toAabbs();
        for (Entity entity : getAllEntities()) {
            if (!entity.blocksBuilding) continue;
            for (AABB box : boxes) if (entity.getBoundingBox().intersects(box)) return false;
        }
        return true;
    }

    /**
     * Always true here, while the game's server level also refuses positions under spawn
     * protection or outside the world border.
     */
    public boolean mayInteract(Entity entity, BlockPos pos) { return true; }

    // ---- effects (inert)

    public void playSound(@Nullable Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {}

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.identifier() + "]"; }
}
