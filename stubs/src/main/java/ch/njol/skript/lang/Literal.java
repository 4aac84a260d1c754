// Stand-in for Skript's Literal: an expression written as plain values in the script.
package ch.njol.skript.lang;

import ch.njol.util.Kleenean;

import java.util.Arrays;

import org.bukkit.event.Event;

/**
 * A single final class holding the values here, whereas in Skript Literal is an interface
 * extending Expression.
 */
public final class Literal<T> implements Expression<T> {
    private final T[] values;
    private final Class<T> type;

    public Literal(T[] values, Class<T> type) {
        this.values = values;
        this.type = type;
    }

    public T[] getAll() { return values; }

    @Override
    public T[] getArray(Event event) { return values; }

    @Override
    public boolean isSingle() { return values.length == 1; }

    @Override
    public Class<? extends T> getReturnType() { return type; }

    @Override
    public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult) {
        return true;
    }

    @Override
    public String toString(Event event, boolean debug) {
        return String.join(" and ", Arrays.stream(values).map(String::valueOf).toList());
    }
}
