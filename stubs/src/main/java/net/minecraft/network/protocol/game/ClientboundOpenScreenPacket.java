// Stand-in for Minecraft's ClientboundOpenScreenPacket: the server opening a menu screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.network.protocol.Packet;

public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title) implements Packet<ClientGamePacketListener> {
}
