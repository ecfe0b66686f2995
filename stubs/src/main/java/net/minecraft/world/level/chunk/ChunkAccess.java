// Stand-in for Minecraft's ChunkAccess: a 16 x 16 column of blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public abstract class ChunkAccess implements BlockGetter {
    public abstract @Nullable BlockState setBlockState(BlockPos pos, BlockState state, int flags);

    // Chunks are never written to disk here, so there is nothing to mark.
    public void markUnsaved() {}
}
