// Stand-in for Minecraft's ChunkSource: lookup of a level's chunks (storage lives in the Level).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import org.jetbrains.annotations.Nullable;

public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) { this.level = level; }

    /** With load false only a loaded chunk is returned (null otherwise); with load true the chunk is loaded. */
    public @Nullable LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return (LevelChunk) level.getChunk(x, z, status, load);
    }

    public @Nullable LevelChunk getChunkNow(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, false); }

    public java.util.Collection<LevelChunk> loadedChunks() { return level.loadedChunks(); }
}
