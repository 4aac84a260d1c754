// Stand-in for Skript's EventValueRegistry: finds an event's value of a wanted type.
package org.skriptlang.skript.bukkit.lang.eventvalue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;

public final class EventValueRegistry {
    private final List<EventValue<?, ?>> values = new CopyOnWriteArrayList<>();

    public void register(EventValue<?, ?> value) { values.add(value); }

    /** The event's value of the given type, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public <V> V value(Event event, Class<V> type) {
        for (EventValue<?, ?> value : values) {
            if (value.eventClass().isInstance(event) && type.isAssignableFrom(value.valueClass())) {
                return (V) ((EventValue<Event, ?>) value).getter().apply(event);
            }
        }
        return null;
    }
}
