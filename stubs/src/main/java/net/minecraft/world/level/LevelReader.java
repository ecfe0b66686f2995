// Stand-in for Minecraft's LevelReader: read view of a level (chunks, sky, biome, dimension).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import org.jetbrains.annotations.Nullable;

public interface LevelReader extends SignalGetter {
    boolean isClientSide();

    @Nullable ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    default ChunkAccess getChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, true); }

    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    boolean hasChunk(int x, int z);

    default boolean hasChunkAt(BlockPos pos) { return hasChunkAt(pos.getX(), pos.getZ()); }

    default boolean hasChunkAt(int x, int z) { return hasChunk(x >> 4, z >> 4); }

    @Deprecated
    default boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    boolean canSeeSky(BlockPos pos);

    Holder<Biome> getBiome(BlockPos pos);

    DimensionType dimensionType();

    RegistryAccess registryAccess();
}
