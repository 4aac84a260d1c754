// Stand-in for Skript's Expression: a value, or values, computed for an event.
package ch.njol.skript.lang;

import java.util.function.Predicate;

import org.bukkit.event.Event;

public interface Expression<T> extends SyntaxElement {
    T[] getArray(Event event);

    default T getSingle(Event event) {
        T[] values = getArray(event);
        return values.length == 0 ? null : values[0];
    }

    /** Whether every value passes (or, negated, fails) the test; false without values. */
    default boolean check(Event event, Predicate<? super T> test, boolean negated) {
        T[] values = getArray(event);
        if (values.length == 0) return negated;
        for (T value : values) {
            if (test.test(value) == negated) return false;
        }
        return true;
    }

    boolean isSingle();

    Class<? extends T> getReturnType();
}
