// Stand-in for Minecraft's ScheduledTickAccess: scheduling of block ticks (run by the level's tick).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

public interface ScheduledTickAccess {
    void scheduleTick(BlockPos pos, Block block, int delay);
}
