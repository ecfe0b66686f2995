// Stand-in for Minecraft's ClientPacketListener: handles server packets on the client tick, sends to the server at once.
package net.minecraft.client.multiplayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.fabricmc.fabric.impl.client.FabricClientHooks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final ServerPlayer server;
    private final Deque<Packet<?>> inbound = new ArrayDeque<>();
    private final List<Component> messages = new ArrayList<>();

    public ClientPacketListener(Minecraft minecraft, ServerPlayer server) {
        this.minecraft = minecraft;
        this.server = server;
    }

    /** The server player this client plays. */
    public ServerPlayer serverPlayer() {
        return server;
    }

    /** Sends a packet to the server, which handles it at once. */
    public void send(Packet<?> packet) {
        // Unlike the real client, which writes the packet to its network connection, this hands it
        // straight to the server's handler, so the server has acted on it before send returns.
        server.connection.handlePacket(packet);
    }

    /** Runs a client command if one matches, else sends the command to the server. */
    public void sendCommand(String command) {
        if (!FabricClientHooks.executeClientCommand(minecraft, command)) {
            send(new ServerboundChatCommandPacket(command));
        }
    }

    public void sendChat(String message) {
        // The real client sends chat to the server as a packet; here the line is only added to
        // this client's own message list, so neither the server nor any other player sees it.
        messages.add(Component.literal("<" + server.getName().getString() + "> " + message));
    }

    /** Called by the server side for every packet it sends to this client. */
    public void enqueue(Packet<?> packet) {
        inbound.add(packet);
    }

    /** System and overlay messages received, oldest first. */
    public List<Component> messages() {
        return messages;
    }

    /** Handles the packets received so far, in order. */
    public void handlePackets() {
        Packet<?> packet;
        while ((packet = inbound.poll()) != null) handle(packet);
    }

    private void handle(Packet<?> packet) {
        ClientLevel level = minecraft.level;
        AbstractContainerMenu menu = minecraft.player.containerMenu;
        // Packet types not matched below are dropped without error, whereas the real listener
        // handles every game packet.
        if (packet instanceof ClientboundBlockUpdatePacket update) {
            level.setBlock(update.getPos(), update.getBlockState(), 19);
        } else if (packet instanceof ClientboundBlockEntityDataPacket data) {
            BlockEntity blockEntity = level.getBlockEntity(data.getPos());
            if (blockEntity != null && blockEntity.getType() == data.getType()) level.loadBlockEntity(blockEntity, data.getTag());
        } else if (packet instanceof ClientboundOpenScreenPacket open) {
            if (!MenuScreens.create(open.type(), minecraft, open.containerId(), open.title())) {
                send(new ServerboundContainerClosePacket(open.containerId()));
            }
        } else if (packet instanceof ClientboundContainerSetDataPacket data) {
            if (menu.containerId == data.containerId()) menu.setData(data.id(), data.value());
        } else if (packet instanceof ClientboundContainerSetContentPacket content) {
            if (menu.containerId == content.containerId()) {
                menu.initializeContents(content.stateId(), content.items(), content.carriedItem());
            }
        } else if (packet instanceof ClientboundContainerSetSlotPacket slot) {
            if (menu.containerId == slot.containerId()) menu.setItem(slot.slot(), slot.stateId(), slot.item());
        } else if (packet instanceof ClientboundContainerClosePacket close) {
            if (menu.containerId == close.containerId()) minecraft.player.clientSideCloseContainer();
        } else if (packet instanceof ClientboundCustomPayloadPacket payload) {
            FabricClientHooks.receivePayload(minecraft, payload);
        } else if (packet instanceof ClientboundSystemChatPacket chat) {
            messages.add(chat.content());
        }
    }
}
