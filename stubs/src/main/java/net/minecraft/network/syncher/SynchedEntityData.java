// Stand-in for Minecraft's SynchedEntityData: the synced values of one entity, by accessor id.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();
    private static final int MAX_ID_VALUE = 254;

    private final SyncedDataHolder entity;
    private final DataItem<?>[] items;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] items) {
        this.entity = entity;
        this.items = items;
    }

    /** Ids continue from the highest id defined by the class or its superclasses, like the host. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        int last = -1;
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Integer id = LAST_ID.get(c);
            if (id != null) {
                last = id;
                break;
            }
        }
        int id = last + 1;
        if (id > MAX_ID_VALUE) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID_VALUE + ")");
        LAST_ID.put(clazz, id);
        return new EntityDataAccessor<>(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < items.length ? items[accessor.id()] : null;
        if (item == null) throw new IllegalArgumentException("Unknown data accessor with id " + accessor.id());
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) { return getItem(accessor).value; }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.value)) {
            // Records no dirty flag, unlike Minecraft, which marks the item and holder dirty so
            // the change is packed for clients.
            item.value = value;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

    public static class Builder {
        private final SyncedDataHolder entity;
        private final List<DataItem<?>> items = new ArrayList<>();

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            for (DataItem<?> item : items) {
                if (item.accessor.id() == accessor.id()) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            }
            items.add(new DataItem<>(accessor, value));
            return this;
        }

        /**
         * Leaves null gaps for ids not defined, which fail only when read or set; Minecraft sizes
         * the array by the class's id count and throws in build for any missing id.
         */
        public SynchedEntityData build() {
            int size = 0;
            for (DataItem<?> item : items) size = Math.max(size, item.accessor.id() + 1);
            DataItem<?>[] array = new DataItem<?>[size];
            for (DataItem<?> item : items) array[item.accessor.id()] = item;
            return new SynchedEntityData(entity, array);
        }
    }
}
