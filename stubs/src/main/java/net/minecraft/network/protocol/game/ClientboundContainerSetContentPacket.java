// Stand-in for Minecraft's ClientboundContainerSetContentPacket: all slots of a menu.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.protocol.Packet;

public record ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carriedItem) implements Packet<ClientGamePacketListener> {
}
