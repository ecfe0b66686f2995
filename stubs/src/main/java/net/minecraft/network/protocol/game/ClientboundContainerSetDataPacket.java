// Stand-in for Minecraft's ClientboundContainerSetDataPacket: a changed menu data slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerSetDataPacket(int containerId, int id, int value) implements Packet<ClientGamePacketListener> {
}
