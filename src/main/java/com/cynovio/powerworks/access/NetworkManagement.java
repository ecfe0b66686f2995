package com.cynovio.powerworks.access;

import com.cynovio.powerworks.block.PowerNodeBlockEntity;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

/** Server side of the network management screen: its payloads, their receivers and the opener. */
public final class NetworkManagement {
    private NetworkManagement() {}

    /**
     * Must run before any management screen opens. Requests reach only the menu the player has
     * open; any other request is dropped.
     */
    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(NetworkActionPayload.TYPE,
                NetworkActionPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NetworkPublicChargingPayload.TYPE,
                NetworkPublicChargingPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NetworkSnapshotPayload.TYPE,
                NetworkSnapshotPayload.STREAM_CODEC);
        ServerPlayNetworking.registerGlobalReceiver(NetworkActionPayload.TYPE, (request, context) -> {
            if (context.player().containerMenu instanceof NetworkAccessMenu menu) menu.handle(context.player(), request);
        });
        ServerPlayNetworking.registerGlobalReceiver(NetworkPublicChargingPayload.TYPE, (request, context) -> {
            if (context.player().containerMenu instanceof NetworkAccessMenu menu) {
                menu.handlePublicCharging(context.player(), request);
            }
        });
    }

    /**
     * Opens management for the player, about the given device or, with null, about their own
     * networks. Returns true only if the menu became the player's open container; the first
     * snapshot is pushed at once instead of waiting for the periodic refresh.
     */
    public static boolean open(ServerPlayer player, PowerNodeBlockEntity anchor) {
        ServerLevel level = player.level();
        NetworkSavedData.requireThread(level);
        // Without the payload registered on the client, the screen would never receive data.
        if (player.isSpectator() || !NetworkSavedData.get(level).available()
                || !ServerPlayNetworking.canSend(player, NetworkSnapshotPayload.TYPE)) return false;
        try {
            player.openMenu(new SimpleMenuProvider((id, inventory, ignored) ->
                    new NetworkAccessMenu(id, inventory, player, anchor),
                    Component.translatable("gui.powerworks.network.title")));
        } catch (IllegalArgumentException | IllegalStateException homeRefused) {
            // The menu resolves the player's home network, which can be refused at a limit.
            return false;
        }
        if (!(player.containerMenu instanceof NetworkAccessMenu menu)) return false;
        if (!menu.stillValid(player)) {
            player.closeContainer();
            return false;
        }
        ServerPlayNetworking.send(player, menu.snapshot());
        return true;
    }
}
