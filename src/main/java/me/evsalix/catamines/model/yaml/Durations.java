/*
 * Reads and prints the short time syntax used in mine files, commands and menus: whole amounts
 * with a unit, joined without spaces, such as 30s, 5m, 1h30m or 2d.
 */
package me.evsalix.catamines.model.yaml;

import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Times written as {@code 90s}, {@code 5m}, {@code 1h30m} or {@code 2d}.
 */
public final class Durations {

    /** One amount and its unit; the whole text must be a run of these. */
    private static final Pattern PART = Pattern.compile("(\\d{1,9})([smhd])");

    private Durations() {
    }

    /**
     * The duration of {@code text}, or empty when it isn't one. Case and surrounding spaces are
     * ignored, and a bare number is refused (callers add "s" themselves). "0m" gives a zero
     * duration, which callers refuse where it makes no sense.
     */
    public static Optional<Duration> parse(String text) {
        String s = text.trim().toLowerCase(Locale.ROOT);
        Matcher m = PART.matcher(s);
        long seconds = 0;
        int end = 0;
        while (m.find() && m.start() == end) {
            long amount = Long.parseLong(m.group(1));
            seconds += switch (m.group(2)) {
                case "s" -> amount;
                case "m" -> amount * 60;
                case "h" -> amount * 3600;
                default -> amount * 86400;
            };
            end = m.end();
        }
        return end == 0 || end != s.length() ? Optional.empty() : Optional.of(Duration.ofSeconds(seconds));
    }

    /**
     * The shortest text parse reads back as {@code duration} (whole seconds), for example 90
     * seconds gives "1m30s" and zero gives "0s".
     */
    public static String format(Duration duration) {
        long seconds = duration.toSeconds();
        if (seconds <= 0) {
            return "0s";
        }
        StringBuilder text = new StringBuilder();
        long[] sizes = {86400, 3600, 60, 1};
        String[] units = {"d", "h", "m", "s"};
        for (int i = 0; i < sizes.length; i++) {
            if (seconds >= sizes[i]) {
                text.append(seconds / sizes[i]).append(units[i]);
                seconds %= sizes[i];
            }
        }
        return text.toString();
    }
}
