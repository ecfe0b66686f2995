// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }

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

    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }

    @Override public DataResult<Boolean> getBooleanValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.byteValue() != 0) : DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        if (!(key instanceof StringTag s)) return DataResult.error(() -> "key is not a string: " + key, map);
        CompoundTag out = new CompoundTag();
        if (map instanceof CompoundTag c) c.entrySet().forEach(e -> out.put(e.getKey(), e.getValue()));
        out.put(s.value(), value);
        return DataResult.success(out);
    }

    @Override public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(c.entrySet().stream().map(e -> Pair.of((Tag) StringTag.valueOf(e.getKey()), e.getValue())));
    }

    @Override public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag out = new CompoundTag();
        // A non-string key is stored under its toString() text here, whereas Minecraft throws for
        // it.
        map.forEach(p -> out.put(p.getFirst() instanceof StringTag s ? s.value() : p.getFirst().toString(), p.getSecond()));
        return out;
    }

    @Override public String toString() { return "NBT"; }
}
