/*
 * Fills <key> placeholders in rule text from a lookup. A key is a letter followed by letters,
 * digits and _ . - :, so MiniMessage tags like <red> are offered too; whatever the lookup gives no
 * value for (null) stays exactly as written.
 */
package me.evsalix.catamines.engine.rules;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Replaces {@code <key>} placeholders in a line. */
public final class Placeholders {
    private static final Pattern KEY = Pattern.compile("<([A-Za-z][A-Za-z0-9_.:-]*)>");

    private Placeholders() {
    }

    /** {@code text} with each {@code <key>} the lookup knows replaced by its value. */
    public static String apply(final String text, final Function<String, String> lookup) {
        if (text.indexOf('<') < 0) {
            return text;
        }
        final Matcher m = KEY.matcher(text);
        final StringBuilder sb = new StringBuilder();
        while (m.find()) {
            final String value = lookup.apply(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
