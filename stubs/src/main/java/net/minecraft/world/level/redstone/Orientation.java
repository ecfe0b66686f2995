// Stand-in for Minecraft's Orientation: front and up direction of a neighbour update (callers pass null here).
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

public final class Orientation {
    private final Direction front;
    private final Direction up;

    private Orientation(Direction front, Direction up) {
        this.front = front;
        this.up = up;
    }

    public static Orientation of(Direction front, Direction up) { return new Orientation(front, up); }

    public Direction getFront() { return front; }

    public Direction getUp() { return up; }
}
