// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>("clientbound play");
    private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>("serverbound play");

    private final String name;
    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public <T extends CustomPacketPayload> CustomPacketPayload.Type<T> register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered in " + name + "!");
        }
        return type;
    }

    @Nullable
    public StreamCodec<? super B, ? extends CustomPacketPayload> get(Identifier id) {
        return codecs.get(id);
    }

    @Override
    public String toString() {
        return name;
    }
}
