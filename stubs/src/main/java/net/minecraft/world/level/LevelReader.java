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

    boolean hasChunk(int x, int z);

    default boolean hasChunkAt(BlockPos pos) { return hasChunkAt(pos.getX(), pos.getZ()); }

    default boolean hasChunkAt(int x, int z) { return hasChunk(x >> 4, z >> 4); }

    boolean canSeeSky(BlockPos pos);

    Holder<Biome> getBiome(BlockPos pos);

    DimensionType dimensionType();

    RegistryAccess registryAccess();
}
