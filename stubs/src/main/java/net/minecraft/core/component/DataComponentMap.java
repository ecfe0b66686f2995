// Stand-in for Minecraft's DataComponentMap: a read-only map of typed components.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public interface DataComponentMap extends DataComponentGetter {
    DataComponentMap EMPTY = new Simple(Map.of());

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) { return get(type) != null; }
    default int size() { return keySet().size(); }
    default boolean isEmpty() { return size() == 0; }

    static Builder builder() { return new Builder(); }

    class Builder {
        private final Map<DataComponentType<?>, Object> map = new IdentityHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) map.remove(type); else map.put(type, value);
            return this;
        }

        public Builder addAll(DataComponentMap other) {
            for (DataComponentType<?> type : other.keySet()) map.put(type, other.get(type));
            return this;
        }

        public DataComponentMap build() { return new Simple(new IdentityHashMap<>(map)); }
    }

    record Simple(Map<DataComponentType<?>, Object> map) implements DataComponentMap {
        @SuppressWarnings("unchecked")
        public <T> T get(DataComponentType<? extends T> type) { return (T) map.get(type); }
        public Set<DataComponentType<?>> keySet() { return Collections.unmodifiableSet(map.keySet()); }
    }
}
