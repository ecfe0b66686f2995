// Stand-in for Minecraft's PlayerList: the server's players, joining and leaving.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    // Gives the player its connection, puts it into its level and fires Fabric's INIT and JOIN.
    public ServerGamePacketListenerImpl placeNewPlayer(ServerPlayer player) {
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(server, player);
        ServerPlayConnectionEvents.INIT.invoker().onPlayInit(connection, server);
        players.add(player);
        player.level().addNewPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ServerPlayNetworking.getSender(player), server);
        return connection;
    }

    // Closes the player's menu, fires Fabric's DISCONNECT and takes the player out of its level.
    public void remove(ServerPlayer player) {
        if (player.containerMenu != player.inventoryMenu) player.doCloseContainer();
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        player.stopRiding();
        player.level().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    /**
     * Here the list ticks each connection; in the game the network layer ticks connections and
     * PlayerList.tick only sends latency updates.
     */
    public void tick() {
        for (ServerPlayer player : List.copyOf(players)) player.connection.tick();
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().name().equalsIgnoreCase(name)) return player;
        return null;
    }
}
