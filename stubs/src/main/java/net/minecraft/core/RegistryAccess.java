// Stand-in for Minecraft's RegistryAccess: the registries a level or server can look up.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** Every MappedRegistry made in this process, by registry key (the stand-in's source for lookups). */
    Map<ResourceKey<?>, Registry<?>> CREATED = new java.util.concurrent.ConcurrentHashMap<>();

    Frozen EMPTY = new ImmutableRegistryAccess(List.of());

    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    @Override default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    Stream<Registry<?>> registries();

    @Override default Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys() {
        return registries().map(r -> (ResourceKey<? extends Registry<?>>) r.key());
    }

    default Frozen freeze() { return new ImmutableRegistryAccess(registries().toList()); }

    /** Stand-in helper: a view over every registry created so far (built-in and others), live. */
    static Frozen all() {
        return new Frozen() {
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.ofNullable((Registry<E>) CREATED.get(key));
            }

            public Stream<Registry<?>> registries() { return CREATED.values().stream(); }
        };
    }

    interface Frozen extends RegistryAccess {
        @Override default Frozen freeze() { return this; }
    }

    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> list) {
            for (Registry<?> r : list) registries.put(r.key(), r);
        }

        @SuppressWarnings("unchecked")
        @Override public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }

        @Override public Stream<Registry<?>> registries() { return registries.values().stream(); }
    }
}
