// Stand-in for DataFixerUpper's DynamicOps: builds and reads values of one format (NBT here).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    DataResult<Number> getNumberValue(T input);
    T createNumeric(Number n);

    DataResult<Boolean> getBooleanValue(T input);
    T createBoolean(boolean v);

    DataResult<String> getStringValue(T input);
    T createString(String value);

    DataResult<T> mergeToMap(T map, T key, T value);
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);
    T createMap(Stream<Pair<T, T>> map);

    default T createMap(Map<T, T> map) { return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()))); }
}
