// Stand-in for Skript's parser: matches a line against the registered patterns and runs the element it names.
package ch.njol.skript.lang;

import ch.njol.skript.Skript;
import ch.njol.util.Kleenean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.skriptlang.skript.registration.SyntaxInfo;
import org.skriptlang.skript.registration.SyntaxRegistry;

import standin.Console;

public final class SkriptParser {
    /** What a match found; the stand-in's elements need nothing from it. */
    public static final class ParseResult {}

    private final Player player;
    private final SyntaxRegistry syntax = Skript.instance().syntaxRegistry();

    private SkriptParser(Player player) { this.player = player; }

    /**
     * Runs one line: a condition prints true or false, an effect runs and prints "done", an expression prints its
     * values (comma-separated). Arguments are nested expressions or plain values: quoted or bare text, "x y z" or
     * "player" for a location, lists split on commas and "and".
     */
    public static void run(String line, Player player) {
        SkriptParser parser = new SkriptParser(player);
        Event event = new RunEvent();
        String text = line.trim();
        Condition condition = parser.parse(parser.syntax.syntaxes(SyntaxRegistry.CONDITION), text);
        if (condition != null) {
            Console.print(String.valueOf(condition.check(event)));
            return;
        }
        Effect effect = parser.parse(parser.syntax.syntaxes(SyntaxRegistry.EFFECT), text);
        if (effect != null) {
            effect.run(event);
            Console.print("done");
            return;
        }
        Expression<?> expression = parser.parse(parser.syntax.syntaxes(SyntaxRegistry.EXPRESSION), text);
        if (expression == null) {
            Skript.error("Can't understand this: " + text);
            return;
        }
        Console.print(String.join(", ", Arrays.stream(expression.getArray(event)).map(String::valueOf).toList()));
    }

    private <E extends SyntaxElement> E parse(Collection<? extends SyntaxInfo<? extends E>> infos, String text) {
        for (SyntaxInfo<? extends E> info : infos) {
            for (int i = 0; i < info.patterns().size(); i++) {
                List<String> types = new ArrayList<>();
                Matcher m = Pattern.compile("^" + regex(info.patterns().get(i), types) + "$", Pattern.CASE_INSENSITIVE)
                        .matcher(text);
                if (!m.matches()) continue;
                Expression<?>[] args = new Expression<?>[types.size()];
                for (int g = 0; g < args.length; g++) args[g] = argument(m.group(g + 1).trim(), types.get(g));
                E element = info.instance();
                if (element.init(args, i, Kleenean.FALSE, new ParseResult())) return element;
            }
        }
        return null;
    }

    /** A nested expression if one matches, else the text as plain values of the wanted type. */
    private Expression<?> argument(String text, String type) {
        Expression<?> nested = parse(syntax.syntaxes(SyntaxRegistry.EXPRESSION), text);
        if (nested != null) return nested;
        String[] parts = type.endsWith("s") ? text.split("\\s*(?:,|\\band\\b)\\s*") : new String[] {text};
        if (type.startsWith("location")) {
            return new Literal<>(Arrays.stream(parts).map(this::location).toArray(Location[]::new), Location.class);
        }
        return new Literal<>(Arrays.stream(parts).map(p -> p.replaceAll("^\"|\"$", "")).toArray(String[]::new),
                String.class);
    }

    private Location location(String text) {
        if (text.equalsIgnoreCase("player")) return player.getLocation();
        String[] xyz = text.trim().split("\\s+");
        return new Location(player.getWorld(),
                Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
    }

    /** A pattern as a regex: [optional], (a|b) choices, %type% arguments captured (their types collected). */
    private static String regex(String pattern, List<String> types) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            switch (c) {
                case '[', '(' -> out.append("(?:");
                case ']' -> out.append(")?");
                case ')' -> out.append(')');
                case '|' -> out.append('|');
                case ' ' -> out.append("\\s*");
                case '%' -> {
                    int end = pattern.indexOf('%', i + 1);
                    types.add(pattern.substring(i + 1, end).replace("-", ""));
                    out.append("(.+?)");
                    i = end;
                }
                default -> out.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return out.toString();
    }

    /** The event a line typed at the console runs in. */
    private static final class RunEvent extends Event {
        private static final HandlerList HANDLERS = new HandlerList();

        @Override
        public HandlerList getHandlers() { return HANDLERS; }
    }
}
