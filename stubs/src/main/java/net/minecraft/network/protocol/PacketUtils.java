// Stand-in for Minecraft's PacketUtils: packet handling helpers.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.server.level.ServerLevel;

public final class PacketUtils {
    private PacketUtils() {}

    /** The host re-schedules a packet handled off the server thread; the stand-in handles packets on the server thread already. */
    public static <T extends PacketListener> void ensureRunningOnSameThread(Packet<T> packet, T listener, ServerLevel level) {
    }
}
