// Stand-in for Minecraft's ServerGamePacketListener: the server's game packet handler (dispatches by packet type).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ServerCommonPacketListener;

public interface ServerGamePacketListener extends ServerCommonPacketListener {
}
