/*
 * Skript expression returning one number about a named mine: blocks left, total blocks, or percent
 * left. The matched pattern index picks which number get reads from the mine's state and which
 * label toString uses.
 */
package me.evsalix.catamines.skript;

import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.util.Kleenean;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.runtime.Mine;

import org.bukkit.event.Event;
import org.jetbrains.annotations.Nullable;

/**
 * {@code [the] (blocks left | remaining blocks) (in | of) [the] mine %string%},
 * {@code [the] total blocks (in | of) [the] mine %string%} and
 * {@code [the] percent[age] [of blocks] left (in | of) [the] mine %string%}.
 */
public final class ExprMineNumber extends SimpleExpression<Number> {

    /**
     * The index of each pattern is stored in what, so the order here must match the switch in get
     * and the names array in toString.
     */
    static final String[] PATTERNS = {
        "[the] (blocks left|remaining blocks) (in|of) [the] mine %string%",
        "[the] total blocks (in|of) [the] mine %string%",
        "[the] percent[age] [of blocks] left (in|of) [the] mine %string%"
    };

    private Expression<String> mine;

    /**
     * 0 for blocks left, 1 for total blocks, anything else for percent left.
     */
    private int what;

    @Override
    @SuppressWarnings("unchecked")
    public boolean init(
            final Expression<?>[] exprs,
            final int matchedPattern,
            final Kleenean isDelayed,
            final SkriptParser.ParseResult parseResult) {
        mine = (Expression<String>) exprs[0];
        what = matchedPattern;
        return true;
    }

    @Override
    protected Number @Nullable [] get(final Event event) {
        final String name = mine.getSingle(event);
        final @Nullable Mine found =
                name == null ? null : CataMines.getInstance().getMineRegistry().get(name).orElse(null);
        // An unset or unknown mine gives an empty array, so the script sees no value.
        if (found == null) return new Number[0];
        final Number value = switch (what) {
            case 0 -> found.state().remainingBlocks();
            case 1 -> found.state().totalBlocks();
            // Rounds to one decimal: 37.46 × 10 = 374.6, which rounds to 375, and 375 / 10.0 =
            // 37.5.
            default -> Math.round(found.state().remainingPercent() * 10.0) / 10.0;
        };
        return new Number[] {value};
    }

    @Override
    public boolean isSingle() {
        return true;
    }

    @Override
    public Class<? extends Number> getReturnType() {
        return Number.class;
    }

    @Override
    public String toString(final @Nullable Event event, final boolean debug) {
        // Listed in the same order as PATTERNS.
        final String[] names = {"blocks left", "total blocks", "percent left"};
        return names[what] + " of mine " + mine.toString(event, debug);
    }
}
