/*
 * Sets or clears a mine's automatic reset timer. It accepts "off", a duration word such as "5m",
 * or a number followed by a separate unit word. The unit word is mapped to a one-letter suffix and
 * appended before parsing. Each target mine returns a definition whose reset timer is replaced,
 * with null clearing it.
 */
package me.evsalix.catamines.commands.mine;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.command.argument.ChoiceArgument;
import me.evsalix.catamines.command.argument.MineTargetArgument;
import me.evsalix.catamines.lang.Lang;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.yaml.Durations;

import org.jetbrains.annotations.Nullable;

public class TimerCommand extends SubCommand {

    /**
     * Maps long and short unit words to the suffix Durations.parse is given, so "10" with
     * "minutes" becomes "10m".
     */
    private static final Map<String, String> UNITS = Map.of(
            "seconds", "s",
            "s", "s",
            "minutes", "m",
            "m", "m",
            "hours", "h",
            "h", "h",
            "days", "d",
            "d", "d");

    /**
     * Holds the accepted unit words in a fixed order for ChoiceArgument, since iteration order
     * over Map.of is unspecified.
     */
    private static final List<String> UNIT_ORDER = List.of("seconds", "minutes", "hours", "days", "s", "m", "h", "d");

    private static final List<String> EXAMPLES = List.of("30s", "1m", "5m", "10m", "30m", "1h");

    public TimerCommand(CataMines plugin) {
        super(plugin, "timer", Message.TIMER_USAGE, Message.TIMER_DESCRIPTION, "delay", "setdelay");
    }

    @Override
    protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
        node.then(target(MineTargetArgument.Kind.MINE)
                .then(Commands.literal("off")
                        .executes(context -> setTimer(context, null)))
                .then(argument("time", StringArgumentType.word())
                        .suggests((ignored, builder) -> {
                            // Lower-cased so "5M" still matches the "5m" example.
                            String partial = builder.getRemainingLowerCase();
                            EXAMPLES.stream().filter(example -> example.startsWith(partial)).forEach(builder::suggest);
                            return builder.buildFuture();
                        })
                        .executes(context -> setTimer(context, parse(context, StringArgumentType.getString(context, "time"))))
                        .then(argument("unit", ChoiceArgument.of(UNIT_ORDER, value -> value, Message.TIMER_INVALID_FORMAT))
                                .executes(context -> setTimer(context, parse(context, StringArgumentType.getString(context, "time")
                                        + UNITS.get(context.getArgument("unit", String.class))))))));
    }

    private Duration parse(CommandContext<CommandSourceStack> context, String input) throws CommandSyntaxException {
        // Only the working copy is lower-cased; the error message echoes the input exactly as
        // typed.
        String time = input.toLowerCase(Locale.ROOT);

        // A bare number is read as seconds
        if (time.chars().allMatch(Character::isDigit)) {
            // For example "30" becomes "30s".
            time = time + "s";
        }

        Optional<Duration> parsed = Durations.parse(time);
        // Rejects both unparseable input and a zero duration such as "0m", so a timer is never set
        // to zero.
        if (parsed.isEmpty() || parsed.get().isZero()) {
            throw fail(sender(context), Message.TIMER_INVALID_FORMAT, input);
        }

        return parsed.get();
    }

    private int setTimer(CommandContext<CommandSourceStack> context, @Nullable Duration timer) throws CommandSyntaxException {
        return forEachTarget(context, (sender, mine, target) -> {
            if (timer == null) {
                Message.TIMER_OFF.send(sender, mine.name());
            } else {
                // toSeconds drops any sub-second part before Lang formats the time in its "short"
                // style for the sender.
                Message.TIMER_SUCCESS.send(sender, mine.name(), Lang.get().time(timer.toSeconds(), "short", sender));
            }

            // A null timer clears the reset timer; otherwise it replaces the existing one.
            return mine.definition().withReset(mine.definition().reset().withTimer(timer));
        });
    }
}
