// Stand-in for Minecraft's Registry: ids to values and back, with holders.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);
    T getValue(Identifier id);
    Optional<Holder.Reference<T>> get(Identifier id);
    Set<Identifier> keySet();

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    /**
     * This stub casts to MappedRegistry, so any other Registry type throws ClassCastException
     * here. Minecraft casts to WritableRegistry instead.
     */
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }
}
