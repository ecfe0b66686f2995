// Stand-in for Minecraft's ClientCommonPacketListener: the client end of a connection.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

public interface ClientCommonPacketListener extends PacketListener {
}
