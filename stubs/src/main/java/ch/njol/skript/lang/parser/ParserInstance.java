// Stand-in for Skript's ParserInstance: what is being parsed, here the events of the current trigger.
package ch.njol.skript.lang.parser;

import java.util.Arrays;

import org.bukkit.event.Event;

public final class ParserInstance {
    private static final ParserInstance INSTANCE = new ParserInstance();
    private Class<?>[] events = new Class<?>[0];

    public static ParserInstance get() { return INSTANCE; }

    public void setCurrentEvents(Class<?>... events) { this.events = events; }

    /** Whether the element is parsed inside one of the given events. */
    @SafeVarargs
    public final boolean isCurrentEvent(Class<? extends Event>... types) {
        return Arrays.stream(events).anyMatch(e -> Arrays.stream(types).anyMatch(t -> t.isAssignableFrom(e)));
    }
}
