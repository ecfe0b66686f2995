// Stand-in for Minecraft's ChunkAccess: a 16 x 16 column of blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos) { this.chunkPos = chunkPos; }

    public ChunkPos getPos() { return chunkPos; }

    public abstract @Nullable BlockState setBlockState(BlockPos pos, BlockState state, int flags);

    public void markUnsaved() { unsaved = true; }

    public boolean isUnsaved() { return unsaved; }

    public boolean tryMarkSaved() {
        boolean was = unsaved;
        unsaved = false;
        return was;
    }
}
