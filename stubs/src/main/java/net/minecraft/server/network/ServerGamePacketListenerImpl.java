// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server side of a player's connection.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ServerboundPickItemFromBlockPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    // A vehicle may move at most this far per packet (squared), as a plain sanity check.
    private static final double MAX_VEHICLE_MOVE_SQR = 100.0;

    private final MinecraftServer server;
    public ServerPlayer player;
    // The attached client stand-in receives every packet sent to this player; null when none.
    public Consumer<Packet<?>> clientSink;
    private Entity lastVehicle;
    private double vehicleFirstGoodX;
    private double vehicleFirstGoodY;
    private double vehicleFirstGoodZ;
    private double vehicleLastGoodX;
    private double vehicleLastGoodY;
    private double vehicleLastGoodZ;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    public void send(Packet<?> packet) {
        Consumer<Packet<?>> sink = clientSink;
        if (sink != null) sink.accept(packet);
    }

    // Called each server tick by the player list: vehicle bookkeeping, then the player's tick.
    public void tick() {
        Entity root = player.getRootVehicle();
        if (root != player && root.getControllingPassenger() == player) {
            if (root != lastVehicle) {
                lastVehicle = root;
                vehicleLastGoodX = root.getX();
                vehicleLastGoodY = root.getY();
                vehicleLastGoodZ = root.getZ();
            }
            vehicleFirstGoodX = root.getX();
            vehicleFirstGoodY = root.getY();
            vehicleFirstGoodZ = root.getZ();
        } else {
            lastVehicle = null;
        }
        player.tick();
    }

    // Entry for packets the client sends.
    @SuppressWarnings("unchecked")
    public void handlePacket(Packet<?> packet) {
        if (packet instanceof ServerboundMoveVehiclePacket move) handleMoveVehicle(move);
        else if (packet instanceof ServerboundContainerButtonClickPacket click) handleContainerButtonClick(click);
        else if (packet instanceof ServerboundContainerClickPacket click) handleContainerClick(click);
        else if (packet instanceof ServerboundContainerClosePacket close) handleContainerClose(close);
        else if (packet instanceof ServerboundCustomPayloadPacket payload) handleCustomPayload(payload);
        else if (packet instanceof ServerboundChatCommandPacket command) handleChatCommand(command);
        else if (packet instanceof ServerboundPickItemFromBlockPacket pick) handlePickItemFromBlock(pick);
        else ((Packet<ServerGamePacketListener>) packet).handle(this);
    }

    // Moves the vehicle the player controls to where the packet says, unless it jumped too far.
    public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.level());
        Entity vehicle = player.getRootVehicle();
        if (vehicle == player || vehicle.getControllingPassenger() != player || vehicle != lastVehicle) return;
        double x = packet.position().x;
        double y = packet.position().y;
        double z = packet.position().z;
        double dx = x - vehicleFirstGoodX;
        double dy = y - vehicleFirstGoodY;
        double dz = z - vehicleFirstGoodZ;
        // A move that is too far is just dropped, where the game moves the vehicle back and tells
        // the client; the game also checks collisions and smaller mismatches.
        if (dx * dx + dy * dy + dz * dz > MAX_VEHICLE_MOVE_SQR) return;
        vehicle.absSnapTo(x, y, z, packet.yRot(), packet.xRot());
        player.setPos(vehicle.getX(), vehicle.getY(), vehicle.getZ());
        vehicle.positionRider(player);
        this.vehicleLastGoodX = vehicle.getX();
        this.vehicleLastGoodY = vehicle.getY();
        this.vehicleLastGoodZ = vehicle.getZ();
    }

    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.level());
        if (player.containerMenu.containerId != packet.containerId() || player.isSpectator()) return;
        if (!player.containerMenu.stillValid(player)) return;
        if (player.containerMenu.clickMenuButton(player, packet.buttonId())) player.containerMenu.broadcastChanges();
    }

    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.level());
        if (player.containerMenu.containerId != packet.containerId() || player.isSpectator()) return;
        if (!player.containerMenu.stillValid(player)) return;
        // Unlike the game, the slot index and state id are not checked before the click, so a
        // stale click is not answered with the full state.
        player.containerMenu.clicked(packet.slot(), packet.button(), packet.clickType(), player);
        player.containerMenu.broadcastChanges();
    }

    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.level());
        if (player.containerMenu.containerId == packet.containerId()) player.doCloseContainer();
    }

    // A command typed on the client runs as the player.
    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.level());
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command());
    }

    // Pick-block: the block's clone stack is selected if carried in the hotbar, else given in creative.
    public void handlePickItemFromBlock(ServerboundPickItemFromBlockPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.level());
        if (!player.canInteractWithBlock(packet.pos(), 1.0)) return;
        BlockState state = player.level().getBlockState(packet.pos());
        // includeData is passed as sent, where the game honours it only for players with infinite
        // materials.
        ItemStack stack = state.getCloneItemStack(player.level(), packet.pos(), packet.includeData());
        if (stack.isEmpty()) return;
        int slot = player.getInventory().findSlotMatchingItem(stack);
        // A match outside the hotbar is not swapped in, where the game moves it into the hotbar
        // for any player; here a creative player instead gets the clone stack.
        if (slot >= 0 && slot < 9) player.getInventory().setSelectedSlot(slot);
        else if (player.hasInfiniteMaterials()) player.getInventory().setSelectedItem(stack);
    }

    // Custom payloads go to Fabric's server receivers on the server thread.
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.level());
        PayloadTransport.serverReceive(this, packet);
    }
}
