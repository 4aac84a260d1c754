// Stand-in for WorldEdit: a value computed at most once, on first use.
package com.sk89q.worldedit.util.concurrency;

import java.util.function.Supplier;

public final class LazyReference<T> {
    private Supplier<T> supplier;
    private T value;

    private LazyReference(Supplier<T> supplier, T value) {
        this.supplier = supplier;
        this.value = value;
    }

    public static <T> LazyReference<T> computed(T value) {
        return new LazyReference<>(null, value);
    }

    public static <T> LazyReference<T> from(Supplier<T> supplier) {
        return new LazyReference<>(supplier, null);
    }

    public synchronized T getValue() {
        if (supplier != null) {
            value = supplier.get();
            supplier = null;
        }
        return value;
    }
}
