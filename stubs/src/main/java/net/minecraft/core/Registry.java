// Stand-in for Minecraft's Registry: ids to values and back, with holders.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    int getId(T value);
    T byId(int id);
    T getValue(Identifier id);
    T getValue(ResourceKey<T> key);
    Optional<Holder.Reference<T>> get(Identifier id);
    Set<Identifier> keySet();
    Set<ResourceKey<T>> registryKeySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    boolean containsKey(Identifier id);
    boolean containsKey(ResourceKey<T> key);
    int size();
    Holder<T> wrapAsHolder(T value);

    default Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }
    default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(getValue(key)); }
    default T getValueOrThrow(ResourceKey<T> key) {
        T value = getValue(key);
        if (value == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return value;
    }
    default Stream<T> stream() { return keySet().stream().map(this::getValue); }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, Identifier.parse(id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return ((MappedRegistry<T>) registry).register(key, value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registerForHolder(registry, ResourceKey.create(registry.key(), id), value);
    }
}
