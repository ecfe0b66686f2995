// Stand-in for Minecraft's LevelAccessor: read/write view of a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public interface LevelAccessor extends LevelReader, ScheduledTickAccess {
    long getGameTime();

    long getDayTime();

    RandomSource getRandom();

    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    boolean removeBlock(BlockPos pos, boolean movedByPiston);

    boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker, int recursionLeft);

    void neighborShapeChanged(net.minecraft.core.Direction direction, BlockPos pos, BlockPos neighbourPos,
            BlockState neighbourState, int flags, int recursionLeft);

    default void blockUpdated(BlockPos pos, Block block) {}
}
