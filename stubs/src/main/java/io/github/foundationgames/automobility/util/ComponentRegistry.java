// Stand-in for Automobility's component registries (engines, frames, wheels): a registry that add-ons fill at start-up.
package io.github.foundationgames.automobility.util;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class ComponentRegistry<T> {
    private final ResourceKey<Registry<T>> key;
    private final T empty;
    private final MappedRegistry<T> registry;

    public ComponentRegistry(ResourceKey<Registry<T>> key, T empty) {
        this.key = key;
        this.empty = empty;
        this.registry = new MappedRegistry<>(key);
        Registry.register(BuiltInRegistries.REGISTRY, key.identifier(), this.registry);
    }

    public Registry<T> registry() {
        return this.registry;
    }

    public T register(Identifier id, T value) {
        return Registry.register(registry(), id, value);
    }

    /** The registered holder for the id, or the unkeyed empty component. */
    public Holder<T> holder(Identifier id) {
        if (id == null) return Holder.direct(empty);
        return registry().get(ResourceKey.create(key, id)).<Holder<T>>map(holder -> holder)
                .orElseGet(() -> Holder.direct(empty));
    }
}
