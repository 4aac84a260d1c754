// Stand-in for Skript's BukkitSyntaxInfos: the syntax info of events, tied to the Bukkit events they listen to.
package org.skriptlang.skript.bukkit.registration;

import ch.njol.skript.lang.SkriptEvent;

import java.util.ArrayList;
import java.util.List;

import org.skriptlang.skript.registration.SyntaxInfo;
import org.skriptlang.skript.registration.SyntaxRegistry;

public final class BukkitSyntaxInfos {
    private BukkitSyntaxInfos() {}

    public static final class Event<E extends SkriptEvent> extends SyntaxInfo<E> {
        public static final SyntaxRegistry.Key<Event<?>> KEY = new SyntaxRegistry.Key<>("event");

        private final String name;
        private final List<Class<? extends org.bukkit.event.Event>> events;

        private Event(Builder<E> builder) {
            super(builder);
            name = builder.name;
            events = List.copyOf(builder.events);
        }

        public String name() { return name; }

        public List<Class<? extends org.bukkit.event.Event>> events() { return events; }

        public static <E extends SkriptEvent> Builder<E> builder(Class<E> type, String name) {
            return new Builder<>(type, name);
        }

        public static final class Builder<E extends SkriptEvent> extends SyntaxInfo.Builder<Builder<E>, E> {
            private final String name;
            private final List<Class<? extends org.bukkit.event.Event>> events = new ArrayList<>();

            private Builder(Class<E> type, String name) {
                super(type);
                this.name = name;
            }

            public Builder<E> addEvent(Class<? extends org.bukkit.event.Event> event) {
                events.add(event);
                return this;
            }

            /** Documentation only; the stand-in has no docs to show it in. */
            public Builder<E> addDescription(String... lines) { return this; }

            /** Documentation only. */
            public Builder<E> addExamples(String... lines) { return this; }

            @Override
            public Event<E> build() { return new Event<>(this); }
        }
    }
}
