/*
 * Turns legacy colour and format codes (&a, §l, &#rrggbb, &x&r&r&g&g&b&b) in user texts into
 * MiniMessage tags, so old-style texts keep their look. Everything else is left as written.
 */
package me.evsalix.catamines.lang;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Converts legacy colour codes to MiniMessage tags. */
public final class LegacyColors {

    /** &x&r&r&g&g&b&b (Bukkit hex), &#rrggbb, or one code character, after & or §. */
    private static final Pattern CODE = Pattern.compile(
            "[&§](?:[xX]((?:[&§][0-9a-fA-F]){6})|#([0-9a-fA-F]{6})|([0-9a-fA-Fk-oK-OrR]))");

    private static final String[] COLORS = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red",
            "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple",
            "yellow", "white"};

    private LegacyColors() {
    }

    /**
     * The text with each legacy code replaced by its tag. As in legacy text, a colour ends the
     * formats before it, so it resets them first; {@code &r} becomes {@code <reset>}.
     */
    public static String toMiniMessage(String text) {
        if (text.indexOf('&') < 0 && text.indexOf('§') < 0) return text;
        Matcher matcher = CODE.matcher(text);
        StringBuilder out = new StringBuilder();
        boolean formatted = false;
        while (matcher.find()) {
            String code = matcher.group(3);
            String tag;
            if (code != null && Character.digit(code.charAt(0), 16) < 0) {
                // A format code (k-o) or the reset (r).
                char format = Character.toLowerCase(code.charAt(0));
                tag = switch (format) {
                    case 'k' -> "<obfuscated>";
                    case 'l' -> "<bold>";
                    case 'm' -> "<strikethrough>";
                    case 'n' -> "<underlined>";
                    case 'o' -> "<italic>";
                    default -> "<reset>";
                };
                formatted = format != 'r';
            } else {
                String color = code != null ? COLORS[Character.digit(code.charAt(0), 16)]
                        : "#" + (matcher.group(1) != null ? matcher.group(1).replaceAll("[&§]", "") : matcher.group(2))
                                .toLowerCase(Locale.ROOT);
                tag = (formatted ? "<reset>" : "") + "<" + color + ">";
                formatted = false;
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(tag));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
