/*
 * Skript condition that tests whether locations lie inside a named mine. check looks the mine up
 * in the registry, compiles it through the resetter, and tests each location with the compiled
 * mine's contains.
 */
package me.evsalix.catamines.skript;

import ch.njol.skript.lang.Condition;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.worldedit.CompiledMine;

import org.bukkit.Location;
import org.bukkit.event.Event;
import org.jetbrains.annotations.Nullable;

/**
 * Whether locations are (or are not) inside the named mine.
 */
public final class CondInMine extends Condition {

    private Expression<Location> locations;

    private Expression<String> mine;

    @Override
    @SuppressWarnings("unchecked")
    public boolean init(
            final Expression<?>[] exprs,
            final int matchedPattern,
            final Kleenean isDelayed,
            final SkriptParser.ParseResult parseResult) {
        locations = (Expression<Location>) exprs[0];
        mine = (Expression<String>) exprs[1];
        // Pattern index 1 is the negated form, so isNegated() reflects which wording matched.
        setNegated(matchedPattern == 1);
        return true;
    }

    @Override
    public boolean check(final Event event) {
        final String name = mine.getSingle(event);
        @Nullable CompiledMine compiled;
        final @Nullable Mine found =
                name == null ? null : CataMines.getInstance().getMineRegistry().get(name).orElse(null);
        try {
            compiled =
                    found == null ? null : CataMines.getInstance().getResetter().compile(found);
        } catch (final CompiledMine.CompileException e) {
            // A compile failure is treated the same as an unknown mine.
            compiled = null;
        }
        // With no usable mine, the positive form is false and the negated form is true.
        if (compiled == null) return isNegated();
        // Applies contains to every location and takes the negation into account.
        return locations.check(event, compiled::contains, isNegated());
    }

    @Override
    public String toString(final @Nullable Event event, final boolean debug) {
        return locations.toString(event, debug)
                + (isNegated() ? " is not" : " is")
                + " in mine "
                + mine.toString(event, debug);
    }
}
