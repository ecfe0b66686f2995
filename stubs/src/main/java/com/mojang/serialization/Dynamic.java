// Stand-in for DataFixerUpper's Dynamic: a value together with the ops of its format.
package com.mojang.serialization;

import java.util.Objects;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) { this(ops, ops.empty()); }

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() { return ops; }
    public T getValue() { return value; }

    @SuppressWarnings("unchecked")
    public <R> Dynamic<R> convert(DynamicOps<R> outOps) {
        if (Objects.equals(ops, outOps)) return (Dynamic<R>) this;
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    public <U> U cast(DynamicOps<U> outOps) { return convert(outOps).getValue(); }

    public DataResult<Dynamic<T>> get(String key) { return ops.get(value, key).map(v -> new Dynamic<>(ops, v)); }
    public DataResult<Number> asNumber() { return ops.getNumberValue(value); }
    public DataResult<String> asString() { return ops.getStringValue(value); }
    public int asInt(int def) { return asNumber().result().map(Number::intValue).orElse(def); }
    public long asLong(long def) { return asNumber().result().map(Number::longValue).orElse(def); }
    public String asString(String def) { return asString().result().orElse(def); }
    public boolean asBoolean(boolean def) { return ops.getBooleanValue(value).result().orElse(def); }
    public <A> DataResult<A> read(Decoder<? extends A> decoder) { return decoder.parse(this).map(a -> (A) a); }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof Dynamic<?> d && ops.equals(d.ops) && Objects.equals(value, d.value));
    }

    @Override public int hashCode() { return Objects.hash(ops, value); }
    @Override public String toString() { return String.format("%s[%s]", ops, value); }
}
