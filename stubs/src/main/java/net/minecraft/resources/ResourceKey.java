// Stand-in for Minecraft's ResourceKey: the id of a registry plus the id of an entry in it.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    /**
     * Makes a new key each call; Minecraft interns keys, so == between equal keys holds there but
     * not here.
     */
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return new ResourceKey<>(registry.identifier, id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return new ResourceKey<>(ROOT, id);
    }

    public static <T> Codec<ResourceKey<T>> codec(ResourceKey<? extends Registry<T>> registry) {
        return Identifier.CODEC.xmap(id -> create(registry, id), ResourceKey::identifier);
    }

    public Identifier identifier() { return identifier; }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof ResourceKey<?> k && registryName.equals(k.registryName) && identifier.equals(k.identifier));
    }

    @Override public int hashCode() { return 31 * registryName.hashCode() + identifier.hashCode(); }

    @Override public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
