// Stand-in for Skript's DefaultSyntaxInfos: the syntax info of expressions, which carries a return type.
package org.skriptlang.skript.registration;

public final class DefaultSyntaxInfos {
    private DefaultSyntaxInfos() {}

    public static final class Expression<E extends ch.njol.skript.lang.Expression<R>, R> extends SyntaxInfo<E> {
        private Expression(Builder<E, R> builder) { super(builder); }

        public static <E extends ch.njol.skript.lang.Expression<R>, R> Builder<E, R> builder(Class<E> type, Class<R> returnType) {
            // The return type is dropped in this stub; Skript's expression info keeps it.
            return new Builder<>(type);
        }

        public static final class Builder<E extends ch.njol.skript.lang.Expression<R>, R>
                extends SyntaxInfo.Builder<Builder<E, R>, E> {
            private Builder(Class<E> type) { super(type); }

            @Override
            public Expression<E, R> build() { return new Expression<>(this); }
        }
    }
}
