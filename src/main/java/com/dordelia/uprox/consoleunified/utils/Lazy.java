package com.dordelia.uprox.consoleunified.utils;

import java.util.function.Supplier;

/**
 * A log argument computed only when the logger prints it, through toString.
 */
public final class Lazy<T> {
    private final Supplier<T> supplier;

    private Lazy(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> Lazy<T> of(Supplier<T> supplier) {
        return new Lazy<>(supplier);
    }

    @Override
    public String toString() {
        return String.valueOf(supplier.get());
    }
}
