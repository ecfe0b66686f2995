// Stand-in for Minecraft's HolderLookup: listing lookups of registries, and a provider of them.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();

    default Stream<ResourceKey<T>> listElementIds() { return listElements().map(Holder.Reference::key); }

    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    interface Provider {
        <T> Optional<? extends RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return lookup(key).orElseThrow(() -> new IllegalStateException("Registry " + key.identifier() + " not found"));
        }

        Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys();

        static Provider create(Stream<RegistryLookup<?>> lookups) {
            List<RegistryLookup<?>> all = lookups.toList();
            return new Provider() {
                @SuppressWarnings("unchecked")
                public <T> Optional<? extends RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                    return all.stream().filter(l -> l.key().equals(key)).findFirst().map(l -> (RegistryLookup<T>) l);
                }

                public Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys() {
                    return all.stream().map(l -> (ResourceKey<? extends Registry<?>>) l.key());
                }
            };
        }
    }
}
