// Stand-in for Skript's SyntaxInfo: an element class, how to make one and the patterns it is written with.
package org.skriptlang.skript.registration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class SyntaxInfo<E> {
    private final Class<E> type;
    private final Supplier<E> supplier;
    private final List<String> patterns;

    protected SyntaxInfo(Builder<?, E> builder) {
        type = builder.type;
        supplier = builder.supplier;
        patterns = List.copyOf(builder.patterns);
    }

    public Class<E> type() { return type; }

    /**
     * Without a supplier this throws NullPointerException in this stub, where Skript instead
     * creates the element through its no-argument constructor.
     */
    public E instance() { return supplier.get(); }

    public List<String> patterns() { return patterns; }

    public static <E> Builder<?, E> builder(Class<E> type) { return new Builder<>(type); }

    @SuppressWarnings("unchecked")
    public static class Builder<B extends Builder<B, E>, E> {
        private final Class<E> type;
        private Supplier<E> supplier;
        private final List<String> patterns = new ArrayList<>();

        protected Builder(Class<E> type) { this.type = type; }

        public B supplier(Supplier<E> supplier) { this.supplier = supplier; return (B) this; }

        public B addPatterns(String... patterns) { this.patterns.addAll(List.of(patterns)); return (B) this; }

        public SyntaxInfo<E> build() { return new SyntaxInfo<>(this); }
    }
}
