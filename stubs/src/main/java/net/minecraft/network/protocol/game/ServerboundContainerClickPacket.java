// Stand-in for Minecraft's ServerboundContainerClickPacket: a slot click in a menu.
package net.minecraft.network.protocol.game;

import net.minecraft.world.inventory.ClickType;
import net.minecraft.network.protocol.Packet;

public record ServerboundContainerClickPacket(int containerId, int slot, int button, ClickType clickType) implements Packet<ServerGamePacketListener> {
}
