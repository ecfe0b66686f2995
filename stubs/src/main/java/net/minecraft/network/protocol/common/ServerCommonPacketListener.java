// Stand-in for Minecraft's ServerCommonPacketListener: the server end of a connection.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

public interface ServerCommonPacketListener extends PacketListener {
}
