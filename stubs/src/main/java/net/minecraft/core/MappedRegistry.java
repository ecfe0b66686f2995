// Stand-in for Minecraft's MappedRegistry: the map-backed registry (register returns the holder; duplicates are refused).
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultKey;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    /** A registry whose unknown lookups answer with the entry under defaultKey (like the host's block and item registries). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
        // Minecraft does not collect its registries into a global map like this. In this stub, the
        // map lets RegistryAccess.all() find every registry that has been built.
        RegistryAccess.CREATED.putIfAbsent(key, this);
    }

    /**
     * This stub has no freezing, so entries can be added at any time. Minecraft refuses
     * registration once a registry is frozen.
     */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Identifier id = entryKey.identifier();
        if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().identifier() : defaultKey;
    }

    @Override public T getValue(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if (ref == null && defaultKey != null && !defaultKey.equals(id)) return getValue(defaultKey);
        return ref == null ? null : ref.value();
    }

    @Override public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return get(k.identifier()); }
    @Override public Set<Identifier> keySet() { return new LinkedHashSet<>(byId.keySet()); }

    @Override public Iterator<T> iterator() { return byId.values().stream().map(Holder.Reference::value).toList().iterator(); }
    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
