// Stand-in for Minecraft's TagValueInput: a ValueInput reading a CompoundTag through NbtOps.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class TagValueInput implements ValueInput {
    private final HolderLookup.Provider lookup;
    private final CompoundTag tag;

    private TagValueInput(HolderLookup.Provider lookup, CompoundTag tag) {
        this.lookup = lookup;
        this.tag = tag;
    }

    public static ValueInput create(HolderLookup.Provider lookup, CompoundTag tag) { return new TagValueInput(lookup, tag); }

    public static ValueInput create(CompoundTag tag) { return new TagValueInput(RegistryAccess.EMPTY, tag); }

    @Override public <T> Optional<T> read(String key, Codec<T> codec) { return tag.read(key, codec); }

    @Override public <T> Optional<T> read(MapCodec<T> codec) { return tag.read(codec); }

    @Override public Optional<ValueInput> child(String key) { return tag.getCompound(key).map(c -> new TagValueInput(lookup, c)); }

    @Override public ValueInput childOrEmpty(String key) { return child(key).orElseGet(() -> new TagValueInput(lookup, new CompoundTag())); }

    @Override
    public Optional<ValueInputList> childrenList(String key) {
        return tag.getList(key).map(list -> {
            List<ValueInput> children = new ArrayList<>();
            for (Tag entry : list) if (entry instanceof CompoundTag compound) children.add(new TagValueInput(lookup, compound));
            return new Children(children);
        });
    }

    @Override public ValueInputList childrenListOrEmpty(String key) { return childrenList(key).orElseGet(() -> new Children(List.of())); }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        return tag.getList(key).map(list -> {
            List<T> values = new ArrayList<>();
            for (Tag entry : list) codec.parse(NbtOps.INSTANCE, entry).result().ifPresent(values::add);
            return new Typed<>(values);
        });
    }

    @Override public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) { return list(key, codec).orElseGet(() -> new Typed<>(List.of())); }

    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }

    @Override public byte getByteOr(String key, byte fallback) { return tag.getByteOr(key, fallback); }

    @Override public int getShortOr(String key, short fallback) { return tag.getShortOr(key, fallback); }

    @Override public Optional<Integer> getInt(String key) { return tag.getInt(key); }

    @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }

    @Override public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }

    @Override public Optional<Long> getLong(String key) { return tag.getLong(key); }

    @Override public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }

    @Override public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }

    @Override public Optional<String> getString(String key) { return tag.getString(key); }

    @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }

    @Override public Optional<int[]> getIntArray(String key) { return tag.getIntArray(key); }

    @Override public HolderLookup.Provider lookup() { return lookup; }

    private record Children(List<ValueInput> children) implements ValueInputList {
        @Override public boolean isEmpty() { return children.isEmpty(); }

        @Override public Stream<ValueInput> stream() { return children.stream(); }

        @Override public Iterator<ValueInput> iterator() { return children.iterator(); }
    }

    private record Typed<T>(List<T> values) implements TypedInputList<T> {
        @Override public boolean isEmpty() { return values.isEmpty(); }

        @Override public Stream<T> stream() { return values.stream(); }

        @Override public Iterator<T> iterator() { return values.iterator(); }
    }
}
