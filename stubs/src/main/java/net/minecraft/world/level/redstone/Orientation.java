// Stand-in for Minecraft's Orientation: front and up direction of a neighbour update (callers pass null here).
package net.minecraft.world.level.redstone;

public final class Orientation {
    private Orientation() {}
}
