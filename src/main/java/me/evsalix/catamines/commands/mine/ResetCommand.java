/*
 * Handles the reset subcommand, which starts a reset of each targeted mine with the cause COMMAND.
 * The resetter returns a future, and its outcome is reported to the sender only when the future
 * completes, which can be after the command has returned. Errors are unwrapped and sorted into
 * compile problems or a generic error, and results into cancelled, already resetting or success.
 * The mine definition is returned unchanged.
 */
package me.evsalix.catamines.commands.mine;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.concurrent.CompletionException;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.api.ResetCause;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.command.argument.MineTargetArgument;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.reset.MineResetter;
import me.evsalix.catamines.worldedit.CompiledMine;

/** {@code reset <mine>} — resets the targeted mines right now. */
public class ResetCommand extends SubCommand {

    public ResetCommand(CataMines plugin) {
        super(plugin, "reset", Message.RESET_USAGE, Message.RESET_DESCRIPTION);
    }

    @Override
    protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
        node.then(target(MineTargetArgument.Kind.MINE)
                .executes(ctx -> forEachTarget(ctx, (sender, mine, target) -> {
                    // The callback checks the error before the result, so a failed reset is never
                    // reported as a success.
                    plugin.getResetter().reset(mine, ResetCause.COMMAND)
                            .whenComplete((result, error) -> {
                                // errors may come wrapped in CompletionException
                                Throwable cause = error instanceof CompletionException c ? c.getCause() : error;
                                // A compile failure lists its problems joined by "; ", for example
                                // "a; b".
                                if (cause instanceof CompiledMine.CompileException failure) {
                                    Message.RESET_FAILED.send(sender, mine.name(),
                                            String.join("; ", failure.problems()));
                                } else if (cause != null) {
                                    Message.COMMAND_ERROR.send(sender, mine.name());
                                } else if (result == MineResetter.Result.CANCELLED) {
                                    Message.RESET_CANCELLED.send(sender, mine.name());
                                } else if (result == MineResetter.Result.ALREADY_RESETTING) {
                                    Message.RESET_ALREADY.send(sender, mine.name());
                                } else {
                                    Message.RESET_SUCCESS.send(sender, mine.name());
                                }
                            });
                    // A reset does not change the mine's configuration, so the existing definition
                    // is returned as is.
                    return mine.definition();
                })));
    }
}
