// Stand-in for Fabric API's ServerPlayNetworking: server receivers and sending payloads to a player's client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.jetbrains.annotations.Nullable;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** Returns false if a receiver was already registered for the type. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.serverboundPlay().get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type.id() + "\" for serverbound play");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    @Nullable
    public static PlayPayloadHandler<?> receiver(Identifier id) {
        return RECEIVERS.get(id);
    }

    /** True when the player's connected client has a receiver for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && canSend(player.connection, type);
    }

    public static boolean canSend(ServerGamePacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        return PayloadTransport.clientCanReceive(handler, type.id());
    }

    /**
     * The payload is encoded and decoded at once, so a codec failure or leftover bytes throw from
     * send itself; in Fabric API encoding happens later in the network pipeline.
     */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(new ClientboundCustomPayloadPacket(
                PayloadTransport.roundTrip(PayloadTypeRegistry.clientboundPlay(), payload)));
    }

    public static PacketSender getSender(ServerPlayer player) {
        return payload -> send(player, payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * This context carries only the player; Fabric API's context also gives the server and a
     * response sender.
     */
    public record Context(ServerPlayer player) {
    }
}
