// Stand-in for the Skript plug-in: adds the `skript <line>` verb running one registered element, and
// `skript function NAME(TYPE, ...)` defining a global function (types: player, string, number; `[]` for lists), and
// `skript on EVENT: LINE` adding a trigger that runs the line each time the event fires.
package ch.njol.skript;

import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.function.Function;
import ch.njol.skript.lang.function.Functions;
import ch.njol.skript.lang.function.Signature;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.skriptlang.skript.common.function.Parameter;
import org.skriptlang.skript.common.function.Parameters;

import standin.Console;
import standin.Verbs;

public class SkriptPlugin extends JavaPlugin {
    private static final Pattern FUNCTION = Pattern.compile("function\\s+(\\w+)\\((.*)\\)");
    private static final Pattern TRIGGER = Pattern.compile("on\\s+([^:]+):(.+)");

    @Override
    public void onEnable() {
        Verbs.register("skript", "<line> | function NAME(TYPE, ...) | on EVENT: LINE", (player, args) -> {
            String line = String.join(" ", args);
            Matcher m = FUNCTION.matcher(line);
            Matcher on = TRIGGER.matcher(line);
            if (on.matches()) {
                Listener trigger = SkriptParser.trigger(on.group(1), on.group(2), player);
                if (trigger != null) getServer().getPluginManager().registerEvents(trigger, this);
            } else if (m.matches()) {
                Parameter<?>[] parameters = Arrays.stream(m.group(2).split(","))
                        .map(String::trim).filter(t -> !t.isEmpty()).map(SkriptPlugin::parameter)
                        .toArray(Parameter<?>[]::new);
                Functions.register(new Function<>(new Signature<>(m.group(1), new Parameters(parameters))));
                Console.print("defined " + m.group(1));
            } else {
                SkriptParser.run(line, player);
            }
        });
    }

    private static Parameter<?> parameter(String type) {
        boolean plural = type.endsWith("[]");
        Class<?> one = switch (plural ? type.substring(0, type.length() - 2) : type) {
            case "player" -> Player.class;
            case "number" -> Number.class;
            default -> String.class;
        };
        Class<?> declared = plural ? one.arrayType() : one;
        return new Parameter<>(type, declared);
    }
}
