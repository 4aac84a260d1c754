/*
 * Skript expression giving a named mine's time until its next reset as a Timespan. It looks the
 * mine up, asks the reset scheduler for the remaining seconds at the current wall-clock time, and
 * wraps them in seconds.
 */
package me.evsalix.catamines.skript;

import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.skript.util.Timespan;
import ch.njol.util.Kleenean;

import java.util.OptionalLong;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.runtime.Mine;

import org.bukkit.event.Event;
import org.jetbrains.annotations.Nullable;

/**
 * The time until the named mine's next scheduled reset, as counted by the reset scheduler.
 */
public final class ExprTimeUntilReset extends SimpleExpression<Timespan> {

    private Expression<String> mine;

    @Override
    @SuppressWarnings("unchecked")
    public boolean init(
            final Expression<?>[] exprs,
            final int matchedPattern,
            final Kleenean isDelayed,
            final SkriptParser.ParseResult parseResult) {
        mine = (Expression<String>) exprs[0];
        return true;
    }

    @Override
    protected Timespan @Nullable [] get(final Event event) {
        final String name = mine.getSingle(event);
        final CataMines plugin = CataMines.getInstance();
        final @Nullable Mine found = name == null ? null
                                                  : plugin.getMineRegistry().get(name).orElse(null);
        if (found == null) return new Timespan[0];
        // The current time is passed in, so the scheduler computes the remaining time against this
        // moment.
        final OptionalLong seconds =
                plugin.getResetScheduler().secondsUntilReset(found, System.currentTimeMillis());
        // When the scheduler reports no remaining seconds, the expression has no value. Otherwise,
        // for example, 90 becomes a Timespan of 90 seconds.
        return seconds.isEmpty()
                ? new Timespan[0]
                : new Timespan[] {new Timespan(Timespan.TimePeriod.SECOND, seconds.getAsLong())};
    }

    @Override
    public boolean isSingle() {
        return true;
    }

    @Override
    public Class<? extends Timespan> getReturnType() {
        return Timespan.class;
    }

    @Override
    public String toString(final @Nullable Event event, final boolean debug) {
        return "time until reset of mine " + mine.toString(event, debug);
    }
}
