/*
 * Skript expression listing the names of all loaded mines, sorted as the registry sorts them.
 */
package me.evsalix.catamines.skript;

import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;

import me.evsalix.catamines.CataMines;

import org.bukkit.event.Event;
import org.jetbrains.annotations.Nullable;

/**
 * {@code [the] [names of [all]] [the] [cata[mines]] mines} and {@code all [[of] the] [cata[mines]] mines}.
 */
public final class ExprAllMines extends SimpleExpression<String> {

    @Override
    public boolean init(
            final Expression<?>[] exprs,
            final int matchedPattern,
            final Kleenean isDelayed,
            final SkriptParser.ParseResult parseResult) {
        return true;
    }

    @Override
    protected String @Nullable [] get(final Event event) {
        return CataMines.getInstance().getMineRegistry().names().toArray(String[]::new);
    }

    @Override
    public boolean isSingle() {
        return false;
    }

    @Override
    public Class<? extends String> getReturnType() {
        return String.class;
    }

    @Override
    public String toString(final @Nullable Event event, final boolean debug) {
        return "all mines";
    }
}
