// Stand-in for Minecraft's Packet: a message between client and server (listeners dispatch by type).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    default void handle(T listener) {}
}
