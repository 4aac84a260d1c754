// Stand-in for Skript's Condition: a test that can be written negated.
package ch.njol.skript.lang;

import org.bukkit.event.Event;

public abstract class Condition implements SyntaxElement {
    private boolean negated;

    public abstract boolean check(Event event);

    protected final void setNegated(boolean negated) { this.negated = negated; }

    public final boolean isNegated() { return negated; }
}
