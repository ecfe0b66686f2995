// Stand-in for Minecraft's DimensionDataStorage: a level's saved data, encoded through each type's Codec on save.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.jetbrains.annotations.Nullable;

public class DimensionDataStorage {
    private final Map<Identifier, Live<?>> cache = new LinkedHashMap<>();
    private final Map<Identifier, Tag> saved = new LinkedHashMap<>();

    private record Live<T extends SavedData>(SavedDataType<T> type, T data) {
        Tag encode() { return type.codec().encodeStart(NbtOps.INSTANCE, data).getOrThrow(); }
    }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            set(type, data);
        }
        return data;
    }

    /** The live data, else the saved copy decoded through the type's codec (null if absent or undecodable). */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> @Nullable T get(SavedDataType<T> type) {
        Live<?> live = cache.get(type.id());
        if (live != null) return (T) live.data();
        Tag tag = saved.get(type.id());
        if (tag == null) return null;
        Optional<T> decoded = type.codec().parse(NbtOps.INSTANCE, tag).result();
        if (decoded.isEmpty()) {
            System.err.println("Failed to load saved data " + type.id());
            return null;
        }
        cache.put(type.id(), new Live<>(type, decoded.get()));
        return decoded.get();
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type.id(), new Live<>(type, data));
        data.setDirty();
    }

    /** Encodes every dirty entry into the saved copies (what the game writes to disk). */
    public void saveAndJoin() {
        for (Map.Entry<Identifier, Live<?>> entry : cache.entrySet()) {
            if (!entry.getValue().data().isDirty()) continue;
            saved.put(entry.getKey(), entry.getValue().encode());
            entry.getValue().data().setDirty(false);
        }
    }

    /** Harness: saves, then forgets the live objects so the next access decodes the saved copies. */
    public void reload() {
        saveAndJoin();
        cache.clear();
    }

    /** Harness: the saved copy of an entry (after saveAndJoin), or null. */
    public @Nullable Tag getSavedTag(Identifier id) { return saved.get(id); }

    /** Harness: replaces the saved copy of an entry and forgets its live object. */
    public void putSavedTag(Identifier id, Tag tag) {
        saved.put(id, tag);
        cache.remove(id);
    }
}
