// Stand-in for DataFixerUpper's Codec: encodes and decodes values through DynamicOps.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            T value = input.convert(ops).getValue();
            return isEmptyValue(ops, prefix) ? DataResult.success(value) : DataResult.error(() -> "Cannot merge passthrough into " + prefix, prefix);
        }

        @Override public String toString() { return "passthrough"; }
    };

    Codec<Boolean> BOOL = new Codec<>() {
        public <T> DataResult<Pair<Boolean, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input).map(v -> Pair.of(v, ops.empty()));
        }

        public <T> DataResult<T> encode(Boolean input, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createBoolean(input)); }

        @Override public String toString() { return "Bool"; }
    };
    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).map(v -> Pair.of(v, ops.empty()));
        }

        public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createString(input)); }

        @Override public String toString() { return "String"; }
    };
    Codec<Byte> BYTE = numeric("Byte", Number::byteValue);
    Codec<Short> SHORT = numeric("Short", Number::shortValue);
    Codec<Integer> INT = numeric("Int", Number::intValue);
    Codec<Long> LONG = numeric("Long", Number::longValue);
    Codec<Float> FLOAT = numeric("Float", Number::floatValue);
    Codec<Double> DOUBLE = numeric("Double", Number::doubleValue);

    /** A number codec; encoding keeps the boxed type, so NbtOps writes the matching tag (IntTag for Integer ...). */
    private static <A extends Number> Codec<A> numeric(String name, Function<Number, A> fromNumber) {
        return new Codec<>() {
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(n -> Pair.of(fromNumber.apply(n), ops.empty()));
            }

            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createNumeric(input)); }

            @Override public String toString() { return name; }
        };
    }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return encoder.encode(input, ops, prefix); }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return decoder.decode(ops, input); }
        };
    }

    static <A> Codec<A> unit(A value) { return unit(() -> value); }

    static <A> Codec<A> unit(Supplier<A> value) {
        return new Codec<>() {
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return DataResult.success(prefix); }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return DataResult.success(Pair.of(value.get(), input)); }
        };
    }

    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> delegate) {
        return new Codec<>() {
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return delegate.get().encode(input, ops, prefix); }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return delegate.get().decode(ops, input); }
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

    static Codec<Float> floatRange(float min, float max) {
        Function<Float, DataResult<Float>> check = checkRange(min, max);
        return FLOAT.flatXmap(check, check);
    }

    static Codec<Double> doubleRange(double min, double max) {
        Function<Double, DataResult<Double>> check = checkRange(min, max);
        return DOUBLE.flatXmap(check, check);
    }

    static <E> Codec<List<E>> list(Codec<E> element) {
        return new Codec<>() {
            public <T> DataResult<T> encode(List<E> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (E e : input) {
                    DataResult<T> r = element.encodeStart(ops, e);
                    if (r.isError()) return DataResult.error(() -> r.error().get().message());
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            public <T> DataResult<Pair<List<E>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<E> out = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(t -> element.parse(ops, t).ifError(e -> errors.add(e.message())).resultOrPartial().ifPresent(out::add));
                    Pair<List<E>, T> pair = Pair.of(List.copyOf(out), ops.empty());
                    return errors.isEmpty() ? DataResult.success(pair) : DataResult.error(() -> String.join("; ", errors), pair);
                });
            }

            @Override public String toString() { return "List[" + element + "]"; }
        };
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
                    Pair<Map<K, V>, T> pair = Pair.of(Map.copyOf(out), input);
                    return errors.isEmpty() ? DataResult.success(pair) : DataResult.error(() -> String.join("; ", errors), pair);
                });
            }

            @Override public String toString() { return "UnboundedMapCodec[" + keyCodec + " -> " + valueCodec + "]"; }
        };
    }

    default Codec<List<A>> listOf() { return list(this); }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) { return self.encode(from.apply(input), ops, prefix); }
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).map(p -> Pair.of(to.apply(p.getFirst()), p.getSecond()));
            }
            @Override public String toString() { return self + "[xmapped]"; }
        };
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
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

            @Override public String toString() { return self + "[flatXmapped]"; }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) { return flatXmap(check, check); }

    default Codec<A> orElse(A fallback) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return self.encode(input, ops, prefix); }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> r = self.decode(ops, input);
                return r.isSuccess() ? r : DataResult.success(Pair.of(fallback, input));
            }
        };
    }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }

    default MapCodec<Optional<A>> optionalFieldOf(String name) { return MapCodec.optionalField(name, this); }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> java.util.Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<A> stable() { return this; }

    private static <T> boolean isEmptyValue(DynamicOps<T> ops, T value) { return value == null || value.equals(ops.empty()); }
}
