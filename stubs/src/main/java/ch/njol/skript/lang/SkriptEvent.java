// Stand-in for Skript's SkriptEvent: a trigger's event, initialised from literal arguments.
package ch.njol.skript.lang;

import org.bukkit.event.Event;

public abstract class SkriptEvent {
    public abstract boolean init(Literal<?>[] args, int matchedPattern, SkriptParser.ParseResult parseResult);

    public abstract boolean check(Event event);

    public abstract String toString(Event event, boolean debug);
}
