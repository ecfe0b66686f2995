// Stand-in for Minecraft's SectionPos: 16-block section coordinates.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    public SectionPos(int x, int y, int z) { super(x, y, z); }

    public static int blockToSectionCoord(int block) { return block >> 4; }
}
