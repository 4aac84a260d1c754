/*
 * Registers "redo", which passes the sender and the mine registry to UndoManager.redo. An I/O
 * failure is logged and reported as a generic error, a null result as nothing to redo, and a
 * successful redo clears the resetter cache before reporting what was restored.
 */
package me.evsalix.catamines.commands.generic;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.IOException;
import java.util.logging.Level;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.utils.undo.UndoManager;

/**
 * Re-applies the most recently undone change — see {@link UndoCommand}.
 */
public class RedoCommand extends SubCommand {

	public RedoCommand(CataMines plugin) {
		super(plugin, "redo", Message.REDO_USAGE, Message.REDO_DESCRIPTION);
	}

	@Override
	protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
		node.executes(ctx -> {
			UndoManager.Result result;
			try {
				// An IOException is logged with its stack trace, and the sender sees COMMAND_ERROR
				// with "redo" as its argument.
				result = UndoManager.redo(sender(ctx), registry());
			} catch (IOException e) {
				plugin.getLogger().log(Level.SEVERE, "Redo failed", e);
				throw fail(sender(ctx), Message.COMMAND_ERROR, "redo");
			}
			// Null means there is nothing to redo; the cache is left untouched and no success
			// message is sent.
			if (result == null)
				throw fail(sender(ctx), Message.REDO_EMPTY);
			// Cleared only after a successful redo so cached results from before the change are
			// not reused.
			plugin.getResetter().clearCache();
			Message.REDO_SUCCESS.send(sender(ctx), result.restored(), result.description());
			return Command.SINGLE_SUCCESS;
		});
	}
}
