/*
 * Skript effect that starts a reset, with the PLUGIN cause, of each mine it names.
 */
package me.evsalix.catamines.skript;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.api.ResetCause;

import org.bukkit.event.Event;
import org.jetbrains.annotations.Nullable;

/**
 * Resets the named mines.
 */
public final class EffResetMine extends Effect {

    private Expression<String> mines;

    @Override
    @SuppressWarnings("unchecked")
    public boolean init(
            final Expression<?>[] exprs,
            final int matchedPattern,
            final Kleenean isDelayed,
            final SkriptParser.ParseResult parseResult) {
        mines = (Expression<String>) exprs[0];
        return true;
    }

    @Override
    protected void execute(final Event event) {
        final CataMines plugin = CataMines.getInstance();
        // Names with no registered mine are skipped without error.
        for (final String name : mines.getArray(event)) {
            plugin.getMineRegistry()
                    .get(name)
                    .ifPresent(mine -> plugin.getResetter()
                            .reset(mine, ResetCause.PLUGIN)
                            .exceptionally(e -> null));
        }
    }

    @Override
    public String toString(final @Nullable Event event, final boolean debug) {
        return "reset mine " + mines.toString(event, debug);
    }
}
