/*
 * Registers "undo", which passes the sender and the mine registry to UndoManager.undo. An I/O
 * failure is logged and reported as a generic error, and a null result as nothing to undo. A
 * successful undo clears the resetter cache and reports the restored count and change description.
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
 * Reverts the sender's most recent undoable change;
 * {@link RedoCommand} re-applies it.
 */
public class UndoCommand extends SubCommand {

	public UndoCommand(CataMines plugin) {
		super(plugin, "undo", Message.UNDO_USAGE, Message.UNDO_DESCRIPTION);
	}

	@Override
	protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
		node.executes(ctx -> {
			UndoManager.Result result;
			try {
				// The sender is passed along, so the undo history is looked up for whoever runs
				// the command.
				result = UndoManager.undo(sender(ctx), registry());
			} catch (IOException e) {
				// Logged with its stack trace; the sender sees COMMAND_ERROR with "undo" as its
				// argument.
				plugin.getLogger().log(Level.SEVERE, "Undo failed", e);
				throw fail(sender(ctx), Message.COMMAND_ERROR, "undo");
			}
			// Null means there is nothing to undo; the cache is not cleared and no success message
			// is sent.
			if (result == null)
				throw fail(sender(ctx), Message.UNDO_EMPTY);
			// Cached layouts may be stale after the restore.
			plugin.getResetter().clearCache();
			// The restored count and description both come from the UndoManager result.
			Message.UNDO_SUCCESS.send(sender(ctx), result.restored(), result.description());
			return Command.SINGLE_SUCCESS;
		});
	}
}
