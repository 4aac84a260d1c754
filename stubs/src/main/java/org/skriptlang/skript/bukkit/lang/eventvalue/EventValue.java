// Stand-in for Skript's EventValue: a value (like event-string) read from an event.
package org.skriptlang.skript.bukkit.lang.eventvalue;

import java.util.function.Function;

import org.bukkit.event.Event;

public record EventValue<E extends Event, V>(Class<E> eventClass, Class<V> valueClass, Function<E, V> getter) {

    public static <E extends Event, V> EventValue<E, V> simple(Class<E> event, Class<V> value, Function<E, V> getter) {
        return new EventValue<>(event, value, getter);
    }
}
