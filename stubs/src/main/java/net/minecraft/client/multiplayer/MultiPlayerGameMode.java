// Stand-in for Minecraft's MultiPlayerGameMode: client-side player actions, sent to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.send(new ServerboundContainerButtonClickPacket(containerId, buttonId));
    }

    public void handleInventoryMouseClick(int containerId, int slot, int button, ClickType clickType, Player player) {
        // The player is ignored and the client menu is not changed first, unlike the real method,
        // which predicts the click locally.
        connection.send(new ServerboundContainerClickPacket(containerId, slot, button, clickType));
    }
}
