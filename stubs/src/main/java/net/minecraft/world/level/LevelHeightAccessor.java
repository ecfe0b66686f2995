// Stand-in for Minecraft's LevelHeightAccessor: the vertical extent of a world (max Y is the top layer, inclusive).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinY();

    default int getMaxY() { return getMinY() + getHeight() - 1; }

    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }
}
