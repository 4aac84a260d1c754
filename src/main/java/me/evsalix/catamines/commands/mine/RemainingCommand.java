/*
 * Handles the remaining subcommand, which sets or clears the block count that triggers an early
 * reset. The literal "off" passes null, and any other text is parsed into a BlocksLeft. The input
 * is checked once before any mine is visited. Each targeted mine then gets the new remaining value
 * inside its reset settings, and a confirmation is sent.
 */
package me.evsalix.catamines.commands.mine;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.command.argument.MineTargetArgument;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.BlocksLeft;

import org.jetbrains.annotations.Nullable;

/** {@code remaining <mine> <amount|off>} — sets how many blocks left make a mine reset early. */
public class RemainingCommand extends SubCommand {

    public RemainingCommand(CataMines plugin) {
        super(plugin, "remaining", Message.REMAINING_USAGE, Message.REMAINING_DESCRIPTION, "resetpercentage");
    }

    @Override
    protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
        // The literal "off" is a separate branch so that it clears the setting instead of reaching
        // BlocksLeft.parse.
        node.then(target(MineTargetArgument.Kind.MINE)
                .then(Commands.literal("off")
                        .executes(ctx -> set(ctx, null)))
                .then(argument("amount", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> {
                            String partial = builder.getRemaining();
                            // Examples filtered by a case-sensitive prefix: typing "1" offers
                            // "10%" and "100", and an empty token offers all four.
                            List.of("25%", "10%", "100", "0").stream()
                                    .filter(s -> s.startsWith(partial))
                                    .forEach(builder::suggest);
                            return builder.buildFuture();
                        })
                        .executes(ctx -> set(ctx, StringArgumentType.getString(ctx, "amount")))));
    }

    private int set(CommandContext<CommandSourceStack> ctx, @Nullable String input)
            throws CommandSyntaxException {
        // A null input means off; a non-null input that parses to null is invalid text.
        BlocksLeft amount = input == null ? null : BlocksLeft.parse(input);
        if (input != null && amount == null) {
            // The input is rejected before forEachTarget, so no mine is changed when it is
            // malformed.
            throw fail(ctx.getSource().getSender(), Message.REMAINING_INVALID, input);
        }
        return forEachTarget(ctx, (sender, mine, target) -> {
            if (amount == null) {
                Message.REMAINING_OFF.send(sender, mine.name());
            } else {
                Message.REMAINING_SUCCESS.send(sender, mine.name(), amount.toString());
            }
            // Only the reset settings are replaced, with null clearing the remaining threshold.
            return mine.definition().withReset(mine.definition().reset().withRemaining(amount));
        });
    }
}
