// Stand-in for DataFixerUpper's MapCodec: encodes a value as entries of a map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Optional;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /** Reads this value from the entries of a map value. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T map);

    /** Adds this value's entries to a map value (prefix). */
    public abstract <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    public static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, T map) {
                DataResult<T> value = ops.get(map, name);
                if (value.isError()) return DataResult.error(() -> "No key " + name + " in " + map);
                return codec.parse(ops, value.getOrThrow());
            }

            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return codec.encodeStart(ops, input).flatMap(v -> ops.mergeToMap(prefix, ops.createString(name), v));
            }

            @Override public String toString() { return "Field[" + name + ": " + codec + "]"; }
        };
    }

    public static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, T map) {
                DataResult<T> value = ops.get(map, name);
                if (value.isError()) return DataResult.success(Optional.empty());
                return codec.parse(ops, value.getOrThrow()).map(Optional::of);
            }

            public <T> DataResult<T> encode(Optional<A> input, DynamicOps<T> ops, T prefix) {
                if (input.isEmpty()) return DataResult.success(prefix);
                return codec.encodeStart(ops, input.get()).flatMap(v -> ops.mergeToMap(prefix, ops.createString(name), v));
            }
        };
    }

    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, T map) { return DataResult.success(value); }
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return DataResult.success(prefix); }
        };
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<S> decode(DynamicOps<T> ops, T map) { return self.decode(ops, map).map(to); }
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) { return self.encode(from.apply(input), ops, prefix); }
        };
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).map(a -> Pair.of(a, input));
            }

            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return self.encode(input, ops, prefix == null || prefix.equals(ops.empty()) ? ops.emptyMap() : prefix);
            }

            @Override public String toString() { return self.toString(); }
        };
    }
}
