// Stand-in for lin-bus: a list tag whose elements share one tag type.
package org.enginehub.linbus.tree;

import java.util.ArrayList;
import java.util.List;

public final class LinListTag<T extends LinTag<?>> extends LinTag<List<T>> {
    private final LinTagType<? extends T> elementType;

    private LinListTag(LinTagType<? extends T> elementType, List<T> value) {
        super(List.copyOf(value));
        this.elementType = elementType;
    }

    public static <T extends LinTag<?>> LinListTag<T> of(LinTagType<? extends T> elementType, List<T> value) {
        for (T element : value) {
            // A non-empty list of the end type passes this check here; lin-bus rejects it.
            if (!elementType.holds(element)) throw new IllegalArgumentException("List element of another type");
        }
        return new LinListTag<>(elementType, value);
    }

    public static <T extends LinTag<?>> Builder<T> builder(LinTagType<T> elementType) {
        return new Builder<>(elementType);
    }

    @SuppressWarnings("unchecked")
    public LinTagType<T> elementType() {
        return (LinTagType<T>) elementType;
    }

    public static final class Builder<T extends LinTag<?>> {
        private final LinTagType<T> elementType;
        private final List<T> elements = new ArrayList<>();

        private Builder(LinTagType<T> elementType) {
            this.elementType = elementType;
        }

        public Builder<T> add(T element) {
            elements.add(element);
            return this;
        }

        public LinListTag<T> build() {
            return of(elementType, elements);
        }
    }
}
