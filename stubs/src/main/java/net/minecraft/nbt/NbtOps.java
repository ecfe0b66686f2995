// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag emptyMap() { return new CompoundTag(); }
    @Override public Tag emptyList() { return new ListTag(); }

    @Override public <U> U convertTo(DynamicOps<U> out, Tag input) {
        if (out == this) {
            @SuppressWarnings("unchecked") U same = (U) input;
            return same;
        }
        return switch (input) {
            case EndTag e -> out.empty();
            case ByteTag b -> out.createByte(b.value());
            case ShortTag s -> out.createShort(s.value());
            case IntTag i -> out.createInt(i.value());
            case LongTag l -> out.createLong(l.value());
            case FloatTag f -> out.createFloat(f.value());
            case DoubleTag d -> out.createDouble(d.value());
            case StringTag s -> out.createString(s.value());
            case CompoundTag c -> convertMap(out, c);
            default -> convertList(out, input);
        };
    }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override public Tag createNumeric(Number n) {
        return switch (n) {
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Byte b -> ByteTag.valueOf(b);
            case Short s -> ShortTag.valueOf(s);
            case Float f -> FloatTag.valueOf(f);
            default -> DoubleTag.valueOf(n.doubleValue());
        };
    }

    @Override public Tag createByte(byte v) { return ByteTag.valueOf(v); }
    @Override public Tag createShort(short v) { return ShortTag.valueOf(v); }
    @Override public Tag createInt(int v) { return IntTag.valueOf(v); }
    @Override public Tag createLong(long v) { return LongTag.valueOf(v); }
    @Override public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    @Override public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }

    @Override public DataResult<Boolean> getBooleanValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.byteValue() != 0) : DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override public DataResult<Tag> mergeToList(Tag list, Tag value) {
        if (list instanceof EndTag) return DataResult.success(createList(Stream.of(value)));
        return getStream(list).map(s -> createList(Stream.concat(s, Stream.of(value))));
    }

    @Override public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        if (!(key instanceof StringTag s)) return DataResult.error(() -> "key is not a string: " + key, map);
        CompoundTag out = map instanceof CompoundTag c ? new CompoundTag(new LinkedHashMap<>(tagsOf(c))) : new CompoundTag();
        out.put(s.value(), value);
        return DataResult.success(out);
    }

    private static Map<String, Tag> tagsOf(CompoundTag c) {
        Map<String, Tag> m = new LinkedHashMap<>();
        for (String k : c.keySet()) m.put(k, c.get(k));
        return m;
    }

    @Override public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(c.entrySet().stream().map(e -> Pair.of((Tag) StringTag.valueOf(e.getKey()), e.getValue())));
    }

    @Override public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag out = new CompoundTag();
        map.forEach(p -> out.put(p.getFirst() instanceof StringTag s ? s.value() : p.getFirst().toString(), p.getSecond()));
        return out;
    }

    @Override public DataResult<Tag> get(Tag input, String key) {
        if (input instanceof CompoundTag c) {
            Tag value = c.get(key);
            if (value != null) return DataResult.success(value);
        }
        return DataResult.error(() -> "No key " + key + " in " + input);
    }

    @Override public DataResult<Stream<Tag>> getStream(Tag input) {
        return switch (input) {
            case ListTag l -> DataResult.success(new ArrayList<>(l).stream());
            case ByteArrayTag b -> DataResult.success(IntStream.range(0, b.size()).mapToObj(i -> ByteTag.valueOf(b.getAsByteArray()[i])));
            case IntArrayTag a -> DataResult.success(IntStream.of(a.getAsIntArray()).mapToObj(IntTag::valueOf));
            case LongArrayTag a -> DataResult.success(LongStream.of(a.getAsLongArray()).mapToObj(LongTag::valueOf));
            default -> DataResult.error(() -> "Not a list: " + input);
        };
    }

    /** Like the host: a list of only bytes, ints or longs becomes a byte, int or long array tag. */
    @Override public Tag createList(Stream<Tag> input) {
        List<Tag> all = input.toList();
        if (!all.isEmpty()) {
            Tag first = all.get(0);
            if (first instanceof ByteTag && all.stream().allMatch(t -> t instanceof ByteTag)) {
                byte[] out = new byte[all.size()];
                for (int i = 0; i < out.length; i++) out[i] = ((ByteTag) all.get(i)).value();
                return new ByteArrayTag(out);
            }
            if (first instanceof IntTag && all.stream().allMatch(t -> t instanceof IntTag)) {
                return new IntArrayTag(all.stream().mapToInt(t -> ((IntTag) t).value()).toArray());
            }
            if (first instanceof LongTag && all.stream().allMatch(t -> t instanceof LongTag)) {
                return new LongArrayTag(all.stream().mapToLong(t -> ((LongTag) t).value()).toArray());
            }
        }
        ListTag list = new ListTag();
        list.addAll(all);
        return list;
    }

    @Override public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag c) {
            CompoundTag out = new CompoundTag(tagsOf(c));
            out.remove(key);
            return out;
        }
        return input;
    }

    @Override public String toString() { return "NBT"; }
}
