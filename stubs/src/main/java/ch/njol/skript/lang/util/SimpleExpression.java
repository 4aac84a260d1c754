// Stand-in for Skript's SimpleExpression: an expression that only has to compute its values.
package ch.njol.skript.lang.util;

import ch.njol.skript.lang.Expression;

import org.bukkit.event.Event;

public abstract class SimpleExpression<T> implements Expression<T> {
    protected abstract T[] get(Event event);

    @Override
    public T[] getArray(Event event) { return get(event); }
}
