// Stand-in for DataFixerUpper's DynamicOps: builds and reads values of one format (NBT here).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    default T emptyMap() { return createMap(Map.of()); }
    default T emptyList() { return createList(Stream.empty()); }

    <U> U convertTo(DynamicOps<U> outOps, T input);

    DataResult<Number> getNumberValue(T input);
    T createNumeric(Number n);
    default T createByte(byte v) { return createNumeric(v); }
    default T createShort(short v) { return createNumeric(v); }
    default T createInt(int v) { return createNumeric(v); }
    default T createLong(long v) { return createNumeric(v); }
    default T createFloat(float v) { return createNumeric(v); }
    default T createDouble(double v) { return createNumeric(v); }
    default Number getNumberValue(T input, Number def) { return getNumberValue(input).result().orElse(def); }

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
    default T createBoolean(boolean v) { return createByte((byte) (v ? 1 : 0)); }

    DataResult<String> getStringValue(T input);
    T createString(String value);

    DataResult<T> mergeToList(T list, T value);
    DataResult<T> mergeToMap(T map, T key, T value);
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);
    T createMap(Stream<Pair<T, T>> map);
    DataResult<Stream<T>> getStream(T input);
    T createList(Stream<T> input);
    T remove(T input, String key);

    default T createMap(Map<T, T> map) { return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()))); }

    default DataResult<T> get(T input, String key) {
        return getMapValues(input).flatMap(s -> s.filter(p -> getStringValue(p.getFirst()).result().map(key::equals).orElse(false))
                .findFirst().map(p -> DataResult.success(p.getSecond()))
                .orElseGet(() -> DataResult.error(() -> "No key " + key + " in " + input)));
    }

    default T set(T input, String key, T value) { return mergeToMap(input, createString(key), value).result().orElse(input); }

    /** Converts a value of this format into another format, walking maps, lists, strings and numbers. */
    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        Map<U, U> out = new LinkedHashMap<>();
        getMapValues(input).result().orElse(Stream.empty()).forEach(p -> out.put(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond())));
        return outOps.createMap(out);
    }

    default <U> U convertList(DynamicOps<U> outOps, T input) {
        return outOps.createList(getStream(input).result().orElse(Stream.empty()).map(e -> convertTo(outOps, e)));
    }
}
