// Stand-in for DataFixerUpper's DataResult: a value, or an error message with an optional partial value.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Carries no Lifecycle, unlike DataFixerUpper's DataResult.
 */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message;
    private final boolean success;

    private DataResult(R value, Supplier<String> message, boolean success) {
        this.value = value;
        this.message = message;
        this.success = success;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null, true); }
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message, false); }
    public static <R> DataResult<R> error(Supplier<String> message, R partial) { return new DataResult<>(partial, message, false); }

    public boolean isSuccess() { return success; }
    public boolean isError() { return !success; }
    public Optional<R> result() { return success ? Optional.ofNullable(value) : Optional.empty(); }
    public Optional<R> resultOrPartial() { return Optional.ofNullable(value); }

    public R getOrThrow() { return getOrThrow(IllegalStateException::new); }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (!success) throw exception.apply(message.get());
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return new DataResult<>(value == null ? null : f.apply(value), message, success);
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) {
        if (value == null) return new DataResult<>(null, message, false);
        DataResult<T> next = f.apply(value);
        if (success) return next;
        Supplier<String> joined = next.success ? message : () -> message.get() + "; " + next.message.get();
        return new DataResult<>(next.value, joined, false);
    }

    public DataResult<R> ifError(Consumer<? super Error<R>> c) {
        if (!success) c.accept(new Error<>(message));
        return this;
    }

    /**
     * An error's text leaves out its partial value, which DataFixerUpper's adds after a colon.
     */
    @Override public String toString() { return success ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "']"; }

    public record Error<R>(Supplier<String> messageSupplier) {
        public String message() { return messageSupplier.get(); }
    }
}
