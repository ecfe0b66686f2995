// Stand-in for Minecraft's CompoundTag: a string-keyed NBT map with typed getters and deep copy.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = Codec.PASSTHROUGH.comapFlatMap(
            dynamic -> {
                Tag tag = dynamic.convert(NbtOps.INSTANCE).getValue();
                return tag instanceof CompoundTag c
                        ? DataResult.success(c == dynamic.getValue() ? c.copy() : c)
                        : DataResult.error(() -> "Not a compound tag: " + tag);
            },
            tag -> new Dynamic<>(NbtOps.INSTANCE, tag.copy()));

    private final Map<String, Tag> tags;

    public CompoundTag() { this(new LinkedHashMap<>()); }

    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag copy() {
        Map<String, Tag> out = new LinkedHashMap<>();
        tags.forEach((k, v) -> out.put(k, v.copy()));
        return new CompoundTag(out);
    }

    @Override public Optional<CompoundTag> asCompound() { return Optional.of(this); }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void putInt(String key, int v) { tags.put(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { tags.put(key, LongTag.valueOf(v)); }
    public void putFloat(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }
    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }
    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putByteArray(String key, byte[] v) { tags.put(key, new ByteArrayTag(v)); }
    public void putIntArray(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }

    public <T> void store(String key, Codec<T> codec, T value) {
        tags.put(key, codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow());
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = tags.get(key);
        // A decode error yields empty here without any logging, whereas Minecraft logs the failed
        // field.
        return tag == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, tag).resultOrPartial();
    }

    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Set<String> keySet() { return tags.keySet(); }
    public Set<Map.Entry<String, Tag>> entrySet() { return tags.entrySet(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public Tag remove(String key) { return tags.remove(key); }

    private Optional<Tag> opt(String key) { return Optional.ofNullable(tags.get(key)); }

    public byte getByteOr(String key, byte def) { return tags.get(key) instanceof NumericTag n ? n.byteValue() : def; }
    public int getIntOr(String key, int def) { return tags.get(key) instanceof NumericTag n ? n.intValue() : def; }
    public long getLongOr(String key, long def) { return tags.get(key) instanceof NumericTag n ? n.longValue() : def; }
    public float getFloatOr(String key, float def) { return tags.get(key) instanceof NumericTag n ? n.floatValue() : def; }
    public double getDoubleOr(String key, double def) { return tags.get(key) instanceof NumericTag n ? n.doubleValue() : def; }
    public boolean getBooleanOr(String key, boolean def) { return tags.get(key) instanceof NumericTag n ? n.byteValue() != 0 : def; }
    public String getStringOr(String key, String def) { return tags.get(key) instanceof StringTag s ? s.value() : def; }
    public Optional<byte[]> getByteArray(String key) { return opt(key).flatMap(Tag::asByteArray); }
    public Optional<CompoundTag> getCompound(String key) { return opt(key).flatMap(Tag::asCompound); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public Optional<ListTag> getList(String key) { return opt(key).flatMap(Tag::asList); }

    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag sub && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.merge(sub);
            } else {
                tags.put(e.getKey(), e.getValue().copy());
            }
        }
        return this;
    }

    @Override public boolean equals(Object o) { return this == o || (o instanceof CompoundTag t && tags.equals(t.tags)); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            // Keys are written raw, so one with spaces or a colon is not quoted as in Minecraft's
            // SNBT output.
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
