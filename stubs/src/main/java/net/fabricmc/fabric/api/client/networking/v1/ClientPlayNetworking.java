// Stand-in for Fabric API's ClientPlayNetworking: client receivers and sending payloads to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** Returns false if a receiver was already registered for the type. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.clientboundPlay().get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type.id() + "\" for clientbound play");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    @Nullable
    public static PlayPayloadHandler<?> receiver(Identifier id) {
        return RECEIVERS.get(id);
    }

    /** True while connected to a server that has a receiver for the type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return PayloadTransport.serverCanReceive(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        if (Minecraft.getInstance().getConnection() == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        Minecraft.getInstance().getConnection().send(new ServerboundCustomPayloadPacket(
                PayloadTransport.roundTrip(PayloadTypeRegistry.serverboundPlay(), payload)));
    }

    /**
     * Unlike Fabric API, which throws IllegalStateException when not in game, this stub always
     * returns a sender, and the check happens only later in send.
     */
    public static PacketSender getSender() {
        return ClientPlayNetworking::send;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client, LocalPlayer player) {
    }
}
