/*
 * Splits a second count into days, hours, minutes and seconds by dividing by each unit's size,
 * biggest first, and carrying the remainder down, then renders the non-empty parts. Negative input
 * is raised to zero in every public method. The clock form needs no translations. The compact form
 * reads unit letters from the time.short section. The spelled-out form reads a separator and one
 * plural-form section per unit under time.long, and form picks the text for each amount.
 */
package me.evsalix.catamines.lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Renders a time span in whole seconds three ways: as a plain clock, compact (the unit letters
 * beside their values) and spelled out in words, using the plural forms from the translations.
 */
public final class TimeFormat {

    /** Unit names, biggest first; {@link #SIZES} holds the seconds in each. */
    private static final String[] UNITS = {"day", "hour", "minute", "second"};

    /**
     * Matched to UNITS by index, and each size divides the one before it, so after the remainder
     * step every unit stays below the next larger one.
     */
    private static final long[] SIZES = {86_400, 3_600, 60, 1};

    private TimeFormat() {
    }

    /** Plain clock, no translations: {@code h:mm:ss} with hours, {@code m:ss} with minutes, else the seconds. */
    public static String clock(long seconds) {
        seconds = Math.max(0, seconds);
        // Days are not split out here, so hours can pass 23. For example, 3725 seconds gives 1, 2
        // and 5, which formats as 1:02:05, and 125 seconds gives 2:05.
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return minutes > 0 ? String.format("%d:%02d", minutes, secs) : String.valueOf(secs);
    }

    /** Skipping empty units: {@code 2h3m}, {@code 45m}, {@code 0s}. */
    public static String compact(Translations t, String language, long seconds) {
        seconds = Math.max(0, seconds);
        Map<String, String> letters = t.section(language, "time.short");
        // Zero would skip every unit in the loop and return an empty string, so it is answered
        // here with the seconds letter.
        if (seconds == 0) {
            return "0" + letters.getOrDefault("second", "s");
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < UNITS.length; i++) {
            long amount = seconds / SIZES[i];
            seconds %= SIZES[i];
            if (amount > 0) {
                // A missing translated letter falls back to the first letter of the unit name. For
                // example, 7380 seconds gives 2 hours with 180 left, then 3 minutes, which makes
                // 2h3m.
                out.append(amount).append(letters.getOrDefault(UNITS[i], UNITS[i].substring(0, 1)));
            }
        }
        return out.toString();
    }

    /** Spelled out, each non-empty unit in the amount's plural form, joined by the translated separator. */
    public static String words(Translations t, String language, long seconds) {
        seconds = Math.max(0, seconds);
        String separator = t.text(language, "time.long.separator");
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < UNITS.length; i++) {
            long amount = seconds / SIZES[i];
            seconds %= SIZES[i];
            if (amount > 0) {
                // Each unit has its own section, such as time.long.hour, holding the keys that
                // form matches against.
                parts.add(form(t.section(language, "time.long." + UNITS[i]), amount));
            }
        }
        // Zero seconds leaves parts empty, so the zero form of seconds is used and the result is
        // never blank.
        if (parts.isEmpty()) {
            parts.add(form(t.section(language, "time.long.second"), 0));
        }
        return String.join(separator, parts);
    }

    /**
     * Picks the plural form for {@code n}. Keys are {@code '1'} (exact), {@code 'a-b'} (inclusive
     * range) or {@code other} (the fallback); first match wins. A form missing even {@code other}
     * degrades to {@code <n>}.
     */
    static String form(Map<String, String> forms, long n) {
        // The exact key is tried first, so a "1" entry wins over a "0-5" range that also holds 1.
        String text = forms.get(String.valueOf(n));
        if (text == null) {
            for (var entry : forms.entrySet()) {
                // Keys such as "other" or "1" split into one piece and are skipped; only keys that
                // split into exactly two numeric sides count as ranges.
                String[] range = entry.getKey().split("-");
                if (range.length == 2 && isNumber(range[0]) && isNumber(range[1])
                        && n >= Long.parseLong(range[0]) && n <= Long.parseLong(range[1])) {
                    text = entry.getValue();
                    break;
                }
            }
        }
        if (text == null) {
            // Without even an other key, the result is just the number.
            text = forms.getOrDefault("other", "<n>");
        }
        // For example, with forms {1: "<n> minute", other: "<n> minutes"} and n of 3, the other
        // form is used and the result is "3 minutes".
        return text.replace("<n>", String.valueOf(n));
    }

    /**
     * Rejects empty sides, which is what a key like "-5" splits into, so it is never read as a
     * range.
     */
    private static boolean isNumber(String s) {
        return !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }
}
