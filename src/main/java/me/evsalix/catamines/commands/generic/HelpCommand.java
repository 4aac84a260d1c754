/*
 * Builds the "help" subcommand, which prints the plugin version and then one entry per root
 * subcommand that the sender can access. show takes a plain CommandSender and is public, so it can
 * be called outside this node as well.
 */
package me.evsalix.catamines.commands.generic;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.CataCommand;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.lang.Message;

import org.bukkit.command.CommandSender;

/**
 * Shows a permission-aware command overview.
 */
public class HelpCommand extends SubCommand {

	/**
	 * Supplies the menu entries through getSubCommands, read on every show call, so the list
	 * always reflects the root's current subcommands.
	 */
	private final CataCommand root;

	public HelpCommand(CataMines plugin, CataCommand root) {
		super(plugin, "help", Message.HELP_USAGE, Message.HELP_DESCRIPTION);
		this.root = root;
	}

	@Override
	protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
		node.executes(ctx -> {
			show(sender(ctx));
			return Command.SINGLE_SUCCESS;
		});
	}

	/**
	 * Sends the full menu, or only a banner to senders without access.
	 */
	public void show(CommandSender sender) {
		String version = plugin.getPluginMeta().getVersion();
		// Senders without access to help itself get only the version banner, and the entry loop is
		// skipped.
		if (!hasAccess(sender)) {
			Message.HELP_BANNER.send(sender, version);
			return;
		}
		Message.HELP_HEADER.send(sender, version);
		for (SubCommand command : root.getSubCommands()) {
			// Subcommands without a usage message are hidden; a missing description is printed as
			// an empty string rather than hiding the entry.
			if (command.getUsage() != null && command.hasAccess(sender))
				Message.HELP_ENTRY.send(sender, command.getUsage().component(sender),
						command.getDescription() == null ? "" : command.getDescription().component(sender));
		}
	}
}
