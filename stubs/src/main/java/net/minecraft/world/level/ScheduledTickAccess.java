// Stand-in for Minecraft's ScheduledTickAccess: where block ticks are scheduled (passed to updateShape).
package net.minecraft.world.level;

public interface ScheduledTickAccess {
}
