/*
 * Registers a "confirm" subcommand that passes the sender to ConfirmationManager.confirm and makes
 * the command fail with a message when that call returns false.
 */
package me.evsalix.catamines.commands.generic;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.ConfirmationManager;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.lang.Message;

/**
 * Confirms the sender's pending confirmation.
 */
public class ConfirmCommand extends SubCommand {

	public ConfirmCommand(CataMines plugin) {
		super(plugin, "confirm", Message.CONFIRM_USAGE, Message.CONFIRM_DESCRIPTION);
	}

	@Override
	protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
		node.executes(ctx -> {
			// A false return means the sender had nothing pending; the exception built by fail is
			// thrown so Brigadier reports a failure instead of SINGLE_SUCCESS.
			if (!ConfirmationManager.confirm(sender(ctx)))
				throw fail(sender(ctx), Message.NO_PENDING_CONFIRMATION);
			return Command.SINGLE_SUCCESS;
		});
	}
}
