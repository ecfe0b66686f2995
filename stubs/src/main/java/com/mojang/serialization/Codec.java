// Stand-in for DataFixerUpper's Codec: encodes and decodes values through DynamicOps.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            T value = input.convert(ops).getValue();
            // Any non-empty prefix is an error here; DataFixerUpper's passthrough tries to merge
            // the value into the prefix as a map or a list, and returns the prefix unchanged when
            // the input is empty.
            return isEmptyValue(ops, prefix) ? DataResult.success(value) : DataResult.error(() -> "Cannot merge passthrough into " + prefix, prefix);
        }
    };

    /**
     * Like STRING, INT and LONG here, encode ignores the prefix; DataFixerUpper's primitive codecs
     * merge into it and fail when it is not empty.
     */
    Codec<Boolean> BOOL = new Codec<>() {
        public <T> DataResult<Pair<Boolean, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input).map(v -> Pair.of(v, ops.empty()));
        }

        public <T> DataResult<T> encode(Boolean input, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createBoolean(input)); }
    };
    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).map(v -> Pair.of(v, ops.empty()));
        }

        public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createString(input)); }
    };
    Codec<Integer> INT = numeric(Number::intValue);
    Codec<Long> LONG = numeric(Number::longValue);

    /** A number codec; encoding keeps the boxed type, so NbtOps writes the matching tag (IntTag for Integer ...). */
    private static <A extends Number> Codec<A> numeric(Function<Number, A> fromNumber) {
        return new Codec<>() {
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(n -> Pair.of(fromNumber.apply(n), ops.empty()));
            }

            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createNumeric(input)); }
        };
    }

    private static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N min, N max) {
        return v -> v.compareTo(min) >= 0 && v.compareTo(max) <= 0
                ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v);
    }

    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = checkRange(min, max);
        return INT.flatXmap(check, check);
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<T, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<T> k = keyCodec.encodeStart(ops, e.getKey());
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    if (k.isError() || v.isError()) {
                        return DataResult.error(() -> "Cannot encode map entry " + e.getKey() + "=" + e.getValue());
                    }
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                T map = ops.createMap(out);
                if (isEmptyValue(ops, prefix)) return DataResult.success(map);
                DataResult<T> merged = DataResult.success(prefix);
                for (Map.Entry<T, T> e : out.entrySet()) merged = merged.flatMap(p -> ops.mergeToMap(p, e.getKey(), e.getValue()));
                return merged;
            }

            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(stream -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(p -> {
                        DataResult<K> k = keyCodec.parse(ops, p.getFirst());
                        DataResult<V> v = valueCodec.parse(ops, p.getSecond());
                        if (k.isSuccess() && v.isSuccess()) {
                            out.put(k.getOrThrow(), v.getOrThrow());
                        } else {
                            k.ifError(e -> errors.add(e.message()));
                            v.ifError(e -> errors.add(e.message()));
                        }
                    });
                    // The rest returned is the whole input; DataFixerUpper's map codec returns a
                    // map of the entries that failed to decode.
                    Pair<Map<K, V>, T> pair = Pair.of(Map.copyOf(out), input);
                    return errors.isEmpty() ? DataResult.success(pair) : DataResult.error(() -> String.join("; ", errors), pair);
                });
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) { return self.encode(from.apply(input), ops, prefix); }
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).map(p -> Pair.of(to.apply(p.getFirst()), p.getSecond()));
            }
        };
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return ((DataResult<A>) from.apply(input)).flatMap(a -> self.encode(a, ops, prefix));
            }

            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> ((DataResult<S>) to.apply(p.getFirst())).map(s -> Pair.of(s, p.getSecond())));
            }
        };
    }

    private static <T> boolean isEmptyValue(DynamicOps<T> ops, T value) { return value == null || value.equals(ops.empty()); }
}
