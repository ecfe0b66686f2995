// Stand-in for Minecraft's TagValueOutput: a ValueOutput writing into a CompoundTag through NbtOps.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import org.jetbrains.annotations.Nullable;

public final class TagValueOutput implements ValueOutput {
    private final CompoundTag tag;

    public TagValueOutput(CompoundTag tag) { this.tag = tag; }

    public static TagValueOutput createWithoutContext() { return new TagValueOutput(new CompoundTag()); }

    public CompoundTag buildResult() { return tag; }

    @Override public <T> void store(String key, Codec<T> codec, T value) { tag.store(key, codec, value); }

    @Override
    public <T> void storeNullable(String key, Codec<T> codec, @Nullable T value) {
        if (value != null) store(key, codec, value);
    }

    @Override public <T> void store(MapCodec<T> codec, T value) { tag.store(codec, value); }

    @Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }

    @Override public void putByte(String key, byte value) { tag.putByte(key, value); }

    @Override public void putShort(String key, short value) { tag.putShort(key, value); }

    @Override public void putInt(String key, int value) { tag.putInt(key, value); }

    @Override public void putLong(String key, long value) { tag.putLong(key, value); }

    @Override public void putFloat(String key, float value) { tag.putFloat(key, value); }

    @Override public void putDouble(String key, double value) { tag.putDouble(key, value); }

    @Override public void putString(String key, String value) { tag.putString(key, value); }

    @Override public void putIntArray(String key, int[] value) { tag.putIntArray(key, value); }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        tag.put(key, child);
        return new TagValueOutput(child);
    }

    @Override
    public ValueOutputList childrenList(String key) {
        ListTag list = new ListTag();
        tag.put(key, list);
        return new ValueOutputList() {
            @Override
            public ValueOutput addChild() {
                CompoundTag child = new CompoundTag();
                list.add(child);
                return new TagValueOutput(child);
            }

            @Override public void discardLast() { list.remove(list.size() - 1); }

            @Override public boolean isEmpty() { return list.isEmpty(); }
        };
    }

    @Override
    public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag();
        tag.put(key, list);
        return new TypedOutputList<>() {
            @Override public void add(T value) { list.add(codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow()); }

            @Override public boolean isEmpty() { return list.isEmpty(); }
        };
    }

    @Override public void discard(String key) { tag.remove(key); }

    @Override public boolean isEmpty() { return tag.isEmpty(); }
}
