// Stand-in for Minecraft's WorldBorder: the square horizontal bounds of a level (settable by a harness).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public double getCenterX() { return centerX; }

    public double getCenterZ() { return centerZ; }

    public double getSize() { return size; }

    public double getMinX() { return centerX - size / 2; }

    public double getMaxX() { return centerX + size / 2; }

    public double getMinZ() { return centerZ - size / 2; }

    public double getMaxZ() { return centerZ + size / 2; }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) { this.size = size; }

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1.0, pos.getZ() + 1.0); }

    public boolean isWithinBounds(ChunkPos pos) {
        return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ(), pos.getMaxBlockX() + 1.0, pos.getMaxBlockZ() + 1.0);
    }

    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }

    public boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        return maxX > getMinX() && minX < getMaxX() && maxZ > getMinZ() && minZ < getMaxZ();
    }
}
