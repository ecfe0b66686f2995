// Stand-in for Minecraft's RegistryAccess: the registries a level or server can look up.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** Every MappedRegistry made in this process, by registry key (the stand-in's source for lookups). */
    Map<ResourceKey<?>, Registry<?>> CREATED = new java.util.concurrent.ConcurrentHashMap<>();

    Frozen EMPTY = new Frozen() {
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) { return Optional.empty(); }
    };

    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    @Override default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** Stand-in helper: a view over every registry created so far (built-in and others), live. */
    static Frozen all() {
        return new Frozen() {
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.ofNullable((Registry<E>) CREATED.get(key));
            }
        };
    }

    interface Frozen extends RegistryAccess {
    }
}
