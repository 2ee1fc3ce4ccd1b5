// Stand-in for net.minecraftforge.common.util.LazyOptional, written from the mod's calls.
package net.minecraftforge.common.util;

import java.util.Objects;
import java.util.function.Consumer;

/** A value made on first use by its supplier; present until invalidate(). */
public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final NonNullSupplier<T> supplier;
    private volatile boolean valid = true;
    private T resolved;

    private LazyOptional(NonNullSupplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(NonNullSupplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    public static <T> LazyOptional<T> empty() {
        return EMPTY.cast();
    }

    /** The same optional, re-typed. */
    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    public boolean isPresent() {
        return supplier != null && valid;
    }

    public T orElse(T other) {
        T value = value();
        return value != null ? value : other;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T value = value();
        if (value != null) {
            consumer.accept(value);
        }
    }

    /**
     * Only clears the flag, where Forge's invalidate also notifies its invalidation listeners.
     */
    public void invalidate() {
        if (supplier != null) {
            valid = false;
        }
    }

    private synchronized T value() {
        if (!isPresent()) {
            return null;
        }
        if (resolved == null) {
            // A null from the supplier throws NullPointerException here, where Forge's
            // LazyOptional throws IllegalStateException.
            resolved = Objects.requireNonNull(supplier.get(), "LazyOptional supplier returned null");
        }
        return resolved;
    }
}
