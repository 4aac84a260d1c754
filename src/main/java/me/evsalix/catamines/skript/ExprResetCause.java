/*
 * Skript expression that yields the cause of a mine reset as a lower-case word. It can only be
 * parsed inside the two reset events, and get reads the cause from whichever of them is running.
 */
package me.evsalix.catamines.skript;

import ch.njol.skript.Skript;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;

import java.util.Locale;

import me.evsalix.catamines.api.event.CataMineResetCompleteEvent;
import me.evsalix.catamines.api.event.CataMineResetEvent;

import org.bukkit.event.Event;
import org.jetbrains.annotations.Nullable;

/**
 * The cause of a mine reset, in the two reset events.
 */
public final class ExprResetCause extends SimpleExpression<String> {

    @Override
    public boolean init(
            final Expression<?>[] exprs,
            final int matchedPattern,
            final Kleenean isDelayed,
            final SkriptParser.ParseResult parseResult) {
        // The check runs at parse time, so a misplaced use fails when the script loads rather than
        // at run time.
        if (!getParser().isCurrentEvent(CataMineResetEvent.class, CataMineResetCompleteEvent.class)) {
            Skript.error("The reset cause can only be used in the mine reset events");
            return false;
        }
        return true;
    }

    @Override
    protected String @Nullable [] get(final Event event) {
        final Enum<?> cause = switch (event) {
            case CataMineResetEvent e -> e.getCause();
            case CataMineResetCompleteEvent e -> e.getCause();
            default -> null;
        };
        // The enum constant's name is lowercased, so PLUGIN becomes "plugin". A null cause gives
        // no value.
        return cause == null ? new String[0] : new String[] {cause.name().toLowerCase(Locale.ROOT)};
    }

    @Override
    public boolean isSingle() {
        return true;
    }

    @Override
    public Class<? extends String> getReturnType() {
        return String.class;
    }

    @Override
    public String toString(final @Nullable Event event, final boolean debug) {
        return "reset cause";
    }
}
