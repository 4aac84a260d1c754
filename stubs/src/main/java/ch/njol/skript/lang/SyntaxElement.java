// Stand-in for Skript's SyntaxElement: an element initialised from its matched pattern and arguments.
package ch.njol.skript.lang;

import ch.njol.skript.lang.parser.ParserInstance;
import ch.njol.util.Kleenean;

import org.bukkit.event.Event;

public interface SyntaxElement {
    boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult);

    String toString(Event event, boolean debug);

    default ParserInstance getParser() { return ParserInstance.get(); }
}
