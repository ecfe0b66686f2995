// Stand-in for Minecraft's ClientGamePacketListener: the client's game packet handler (dispatches by packet type).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;

public interface ClientGamePacketListener extends ClientCommonPacketListener {
}
