// Stand-in for DataFixerUpper's Dynamic: a value together with the ops of its format.
package com.mojang.serialization;

import java.util.Objects;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public T getValue() { return value; }

    /** The stand-in has one format (NBT), so the value is already in the ops asked for. */
    @SuppressWarnings("unchecked")
    public <R> Dynamic<R> convert(DynamicOps<R> outOps) { return (Dynamic<R>) this; }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof Dynamic<?> d && ops.equals(d.ops) && Objects.equals(value, d.value));
    }

    @Override public int hashCode() { return Objects.hash(ops, value); }
    @Override public String toString() { return String.format("%s[%s]", ops, value); }
}
