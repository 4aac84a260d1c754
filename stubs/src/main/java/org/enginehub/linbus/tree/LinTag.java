// Stand-in for lin-bus: the base of the NBT tag tree; every tag holds one immutable value.
package org.enginehub.linbus.tree;

import java.util.Objects;

public abstract class LinTag<T> {
    private final T value;

    LinTag(T value) {
        this.value = Objects.requireNonNull(value);
    }

    public T value() {
        return value;
    }

    public LinTagType<?> type() {
        return LinTagType.of(this);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.deepEquals(value, ((LinTag<?>) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.deepHashCode(new Object[] {value});
    }
}
