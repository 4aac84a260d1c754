/*
 * Registers "list", which walks the registry's mine file names and prints one line per file. Each
 * line is chosen by case: a broken entry when no mine was loaded from the file, a suspended entry
 * with a problem count when the resetter reports problems, otherwise the display name with the
 * remaining percentage.
 */
package me.evsalix.catamines.commands.generic;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.List;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.lang.Lang;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.runtime.Mine;

import org.bukkit.command.CommandSender;

/**
 * Lists all mine files with their state and remaining share.
 */
public class ListCommand extends SubCommand {

	public ListCommand(CataMines plugin) {
		super(plugin, "list", Message.LIST_USAGE, Message.LIST_DESCRIPTION);
	}

	@Override
	protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
		node.executes(ctx -> {
			CommandSender sender = sender(ctx);
			// An empty file list fails the command instead of printing a bare header.
			if (registry().fileNames().isEmpty())
				throw fail(sender, Message.NO_MINES);
			Message.LIST_HEADER.send(sender);
			for (String name : registry().fileNames()) {
				Mine mine = registry().get(name).orElse(null);
				if (mine == null) {
					// The file exists but no mine was loaded from it.
					Message.LIST_ENTRY_BROKEN.send(sender, name);
					continue;
				}
				// Resetter problems choose between the normal and suspended lines; the remaining
				// percentage appears only for mines without problems.
				List<String> problems = plugin.getResetter().problems(mine);
				if (problems.isEmpty())
					Message.LIST_ENTRY.send(sender, name,
							Lang.get().parseName(mine.definition().displayName(), sender),
							Math.round(mine.state().remainingPercent()));
				else
					Message.LIST_ENTRY_SUSPENDED.send(sender, name,
							Lang.get().parseName(mine.definition().displayName(), sender), problems.size());
			}
			return Command.SINGLE_SUCCESS;
		});
	}
}
