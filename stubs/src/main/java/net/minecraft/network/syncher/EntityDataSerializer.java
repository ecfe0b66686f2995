// Stand-in for Minecraft's EntityDataSerializer: how a synced entity value is copied and sent.
package net.minecraft.network.syncher;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface EntityDataSerializer<T> {
    /** Null when the stand-in never sends the value over a buffer. */
    default StreamCodec<? super RegistryFriendlyByteBuf, T> codec() { return null; }

    default T copy(T value) { return value; }

    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    static <T> EntityDataSerializer<T> forValueType(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return new EntityDataSerializer<>() {
            @Override public StreamCodec<? super RegistryFriendlyByteBuf, T> codec() { return codec; }
        };
    }
}
