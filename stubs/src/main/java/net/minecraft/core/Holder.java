// Stand-in for Minecraft's Holder: a value, with its registry key and tags when it is registered.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    Optional<ResourceKey<T>> unwrapKey();
    Stream<TagKey<T>> tags();

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k.equals(key)).orElse(false); }
    default boolean is(TagKey<T> tag) { return tags().anyMatch(tag::equals); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        public Stream<TagKey<T>> tags() { return Stream.empty(); }
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }
        public void bindTags(java.util.Collection<TagKey<T>> newTags) { tags.clear(); tags.addAll(newTags); }
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        public Stream<TagKey<T>> tags() { return tags.stream(); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
