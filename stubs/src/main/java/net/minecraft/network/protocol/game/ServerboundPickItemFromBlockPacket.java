// Stand-in for Minecraft's ServerboundPickItemFromBlockPacket: the client's pick-block on a block (middle click).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public record ServerboundPickItemFromBlockPacket(BlockPos pos, boolean includeData) implements Packet<ServerGamePacketListener> {
}
