// Stand-in for Skript's parser: matches a line against the registered patterns and runs the element it names, or
// makes a trigger that runs the line when an event fires.
package ch.njol.skript.lang;

import ch.njol.skript.Skript;
import ch.njol.skript.lang.parser.ParserInstance;
import ch.njol.util.Kleenean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.skriptlang.skript.bukkit.lang.eventvalue.EventValueRegistry;
import org.skriptlang.skript.bukkit.registration.BukkitSyntaxInfos;
import org.skriptlang.skript.registration.SyntaxInfo;
import org.skriptlang.skript.registration.SyntaxRegistry;

import standin.Console;

public final class SkriptParser {
    /** What a match found; the stand-in's elements need nothing from it. */
    public static final class ParseResult {}

    private static final Pattern EVENT_VALUE = Pattern.compile("(?i)event-(string|block)");

    private final Player player;
    private final SyntaxRegistry syntax = Skript.instance().syntaxRegistry();

    private SkriptParser(Player player) { this.player = player; }

    /**
     * Runs one line: a condition prints true or false, an effect runs and prints "done", an expression prints its
     * values (comma-separated). Arguments are nested expressions or plain values: quoted or bare text, "x y z" or
     * "player" for a location, lists split on commas and "and"; event-TYPE (string, block) is the event's value.
     */
    public static void run(String line, Player player) {
        Consumer<Event> parsed = new SkriptParser(player).line(line.trim());
        if (parsed != null) parsed.accept(new RunEvent());
    }

    /**
     * A trigger `on EVENT: LINE`: a listener that runs the line, parsed inside that event, each time a Bukkit event
     * it listens to fires and passes the event's check; null (after an error) when the event or line doesn't parse.
     */
    public static Listener trigger(String eventText, String line, Player player) {
        SkriptParser parser = new SkriptParser(player);
        for (BukkitSyntaxInfos.Event<?> info : parser.syntax.syntaxes(BukkitSyntaxInfos.Event.KEY)) {
            SkriptEvent event = parser.event(info, eventText.trim());
            if (event == null) continue;
            ParserInstance.get().setCurrentEvents(info.events().toArray(Class<?>[]::new));
            try {
                Consumer<Event> parsed = parser.line(line.trim());
                return parsed == null ? null : new Trigger(info.events(), event, parsed);
            } finally {
                ParserInstance.get().setCurrentEvents();
            }
        }
        Skript.error("Can't understand this event: " + eventText);
        return null;
    }

    private record Trigger(List<Class<? extends Event>> events, SkriptEvent event, Consumer<Event> line)
            implements Listener {
        @EventHandler
        public void on(Event fired) {
            if (events.stream().anyMatch(type -> type.isInstance(fired)) && event.check(fired)) line.accept(fired);
        }
    }

    /** What running the line does for an event, or null (after an error) when nothing matches. */
    private Consumer<Event> line(String text) {
        Condition condition = parse(syntax.syntaxes(SyntaxRegistry.CONDITION), text);
        if (condition != null) return event -> Console.print(String.valueOf(condition.check(event)));
        Effect effect = parse(syntax.syntaxes(SyntaxRegistry.EFFECT), text);
        if (effect != null) {
            return event -> {
                effect.run(event);
                Console.print("done");
            };
        }
        Expression<?> expression = expression(text);
        if (expression == null) {
            Skript.error("Can't understand this: " + text);
            return null;
        }
        return event -> Console.print(String.join(", ",
                Arrays.stream(expression.getArray(event)).map(String::valueOf).toList()));
    }

    /** A registered expression, or event-TYPE: the fired event's value of that type. */
    private Expression<?> expression(String text) {
        Matcher value = EVENT_VALUE.matcher(text);
        if (value.matches()) {
            return new EventValue(value.group(1).equalsIgnoreCase("block") ? Block.class : String.class);
        }
        return parse(syntax.syntaxes(SyntaxRegistry.EXPRESSION), text);
    }

    private record EventValue(Class<?> type) implements Expression<Object> {
        @Override
        public Object[] getArray(Event event) {
            Object found = Skript.instance().registry(EventValueRegistry.class).value(event, type);
            return found == null ? new Object[0] : new Object[] {found};
        }

        @Override public boolean isSingle() { return true; }
        @Override public Class<?> getReturnType() { return type; }
        @Override public boolean init(Expression<?>[] args, int pattern, Kleenean delayed, ParseResult r) { return true; }
        @Override public String toString(Event event, boolean debug) { return "event-" + type.getSimpleName(); }
    }

    /** The event the text names with one of the info's patterns, its literals given; null when none matches. */
    private SkriptEvent event(BukkitSyntaxInfos.Event<?> info, String text) {
        for (int i = 0; i < info.patterns().size(); i++) {
            List<String> types = new ArrayList<>();
            Matcher m = Pattern.compile("^" + regex(info.patterns().get(i), types) + "$", Pattern.CASE_INSENSITIVE)
                    .matcher(text);
            if (!m.matches()) continue;
            Literal<?>[] args = new Literal<?>[types.size()];
            for (int g = 0; g < args.length; g++) {
                if (m.group(g + 1) != null) args[g] = literal(m.group(g + 1).trim(), types.get(g));
            }
            SkriptEvent event = info.instance();
            if (event.init(args, i, new ParseResult())) return event;
        }
        return null;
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
        Expression<?> nested = expression(text);
        return nested != null ? nested : literal(text, type);
    }

    private Literal<?> literal(String text, String type) {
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
