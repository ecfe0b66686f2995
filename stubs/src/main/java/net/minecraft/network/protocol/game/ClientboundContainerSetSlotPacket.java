// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: one changed menu slot.
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;
import net.minecraft.network.protocol.Packet;

public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item) implements Packet<ClientGamePacketListener> {
}
