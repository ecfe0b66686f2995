// Stand-in for Fabric API's networking internals: codec round trips and the in-process delivery hooks.
package net.fabricmc.fabric.impl.networking;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class PayloadTransport {
    private static final Set<ServerGamePacketListenerImpl> CLIENTS = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    private PayloadTransport() {
    }

    /** Called (by FabricClientHooks.onJoin) when the client stand-in is attached to this server-side connection. */
    public static void attachClient(ServerGamePacketListenerImpl connection) {
        CLIENTS.add(connection);
    }

    /** Called when the client stand-in leaves this server-side connection. */
    public static void detachClient(ServerGamePacketListenerImpl connection) {
        CLIENTS.remove(connection);
    }

    public static boolean clientCanReceive(ServerGamePacketListenerImpl connection, Identifier id) {
        return CLIENTS.contains(connection) && PayloadTypeRegistry.clientboundPlay().get(id) != null
                && ClientPlayNetworking.receiver(id) != null;
    }

    public static boolean serverCanReceive(Identifier id) {
        return Minecraft.getInstance().getConnection() != null && PayloadTypeRegistry.serverboundPlay().get(id) != null
                && ServerPlayNetworking.receiver(id) != null;
    }

    /** Encodes the payload with its registered codec and decodes a copy, as the wire would. */
    @SuppressWarnings("unchecked")
    public static CustomPacketPayload roundTrip(PayloadTypeRegistry<FriendlyByteBuf> registry, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) (StreamCodec<?, ?>) registry.get(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + id + " is not registered for " + registry);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        codec.encode(buf, payload);
        CustomPacketPayload copy = codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " was larger than expected, found "
                    + buf.readableBytes() + " bytes extra");
        }
        return copy;
    }

    /** Hook for the server side (ServerGamePacketListenerImpl): a custom payload packet arrived from the client. */
    @SuppressWarnings("unchecked")
    public static void serverReceive(ServerGamePacketListenerImpl connection, ServerboundCustomPayloadPacket packet) {
        CustomPacketPayload payload = packet.payload();
        var handler = (ServerPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) ServerPlayNetworking.receiver(payload.type().id());
        if (handler == null) return;
        // The receiver runs at once on whatever thread called serverReceive, whereas Fabric API
        // hands play payloads to the server's main thread before calling the receiver.
        handler.receive(payload, new ServerPlayNetworking.Context(connection.player));
    }

    /** A custom payload packet arrived at the client from the server. */
    @SuppressWarnings("unchecked")
    public static void clientReceive(Minecraft client, ClientboundCustomPayloadPacket packet) {
        CustomPacketPayload payload = packet.payload();
        var handler = (ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) ClientPlayNetworking.receiver(payload.type().id());
        if (handler == null) return;
        handler.receive(payload, new ClientPlayNetworking.Context(client, client.player));
    }
}
