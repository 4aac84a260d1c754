/*
 * Converts a duration string into game ticks using one regex. The string is a number, with
 * optional decimals, and an optional unit; the unit gives 1, 20 or 1200 ticks per unit, and no
 * unit means ticks.
 */
package me.evsalix.catamines.engine.rules;

import java.util.Locale;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses a duration like {@code 3}, {@code 3t}, {@code 1.5s} or {@code 2m} into ticks. */
public final class Ticks {
    private static final Pattern TIME = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(t|ticks?|s|sec|seconds?|m|min|minutes?)?");

    private Ticks() {
    }

    /** The number of ticks, or empty if {@code text} is not a duration. */
    public static OptionalLong parse(final String text) {
        // The text is trimmed and lowercased before the match, and matches() needs the whole
        // string to fit. A leading minus sign fails the match, so the result is never negative.
        final Matcher m = TIME.matcher(text.trim().toLowerCase(Locale.ROOT));
        if (!m.matches()) {
            return OptionalLong.empty();
        }
        final double amount = Double.parseDouble(m.group(1));
        final String unit = m.group(2) == null ? "t" : m.group(2);
        // Only the unit's first letter is checked, because the pattern allows no other starts.
        // "1.5s" gives 1.5 × 20 = 30 ticks, and "2m" gives 2 × 1200 = 2400.
        final double factor = unit.startsWith("t") ? 1 : unit.startsWith("s") ? 20 : 1200;
        return OptionalLong.of(Math.round(amount * factor));
    }
}
