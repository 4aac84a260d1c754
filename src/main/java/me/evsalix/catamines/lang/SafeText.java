/*
 * Makes outside text (player names, PlaceholderAPI values, values typed by users) safe to place
 * into a MiniMessage string: plain shows it literally, colored keeps only its legacy colours, and
 * inArgument keeps it from ending the quoted tag argument it is placed in.
 */
package me.evsalix.catamines.lang;

import net.kyori.adventure.text.minimessage.MiniMessage;

/** Escapes text for placing into MiniMessage. */
public final class SafeText {

    private SafeText() {
    }

    /** The text shown literally: any tag in it is escaped. */
    public static String plain(String text) {
        return MiniMessage.miniMessage().escapeTags(text);
    }

    /** Like {@link #plain}, but its legacy colour codes still colour it. */
    public static String colored(String text) {
        return LegacyColors.toMiniMessage(plain(text));
    }

    /**
     * The text for the inside of a quoted tag argument, such as {@code <click:run_command:'...'>}:
     * backslashes and quotes are escaped, so it cannot close the argument.
     */
    public static String inArgument(String text) {
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }
}
