/*
 * Provides the "item" subcommand (alias "items") for the item library: listing entries, saving the
 * held stack under a name, giving copies to a player and deleting entries. Save and delete change
 * the library through ItemLibrary and then call recompile, so the resetter works from the new
 * contents. Give looks names up through library().create with an "@" prefix and splits the amount
 * into stacks no larger than the item's max stack size.
 */
package me.evsalix.catamines.commands.generic;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.items.ItemLibrary;
import me.evsalix.catamines.lang.Message;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Saves, lists, gives and deletes library items. A library change
 * recompiles every loaded mine on the spot.
 */
public class ItemCommand extends SubCommand {

	public ItemCommand(CataMines plugin) {
		super(plugin, "item", Message.ITEM_USAGE, Message.ITEM_DESCRIPTION, "items");
	}

	@Override
	protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
		// Give has three forms: a name alone targets the sender through player(ctx), adding a
		// player targets the selector's first match, and an amount (1 to 6400) is accepted only
		// after a player.
		node
				// Without a subcommand, lists the library.
				.executes(this::list)
				.then(Commands.literal("list").executes(this::list))
				.then(Commands.literal("save")
						.then(argument("name", StringArgumentType.word())
								.suggests((ctx, builder) -> suggestNames(builder))
								.executes(this::save)))
				.then(Commands.literal("give")
						.then(name()
								.executes(ctx -> give(ctx, player(ctx), 1))
								.then(argument("player", ArgumentTypes.player())
										.executes(ctx -> give(ctx, target(ctx), 1))
										.then(argument("amount", IntegerArgumentType.integer(1, 6400))
												.executes(ctx -> give(ctx, target(ctx), IntegerArgumentType.getInteger(ctx, "amount")))))))
				.then(Commands.literal("delete")
						.then(name().executes(this::delete)));
	}

	/**
	 * Shared name argument with library-name completion for give and delete; save builds the same
	 * argument inline.
	 */
	private RequiredArgumentBuilder<CommandSourceStack, String> name() {
		return argument("name", StringArgumentType.word())
				.suggests((ctx, builder) -> suggestNames(builder));
	}

	private CompletableFuture<Suggestions> suggestNames(SuggestionsBuilder builder) {
		// getRemainingLowerCase lowercases the typed text, so typing "Sw" still matches a library
		// name "sword".
		String partial = builder.getRemainingLowerCase();
		library().names().stream()
				.filter(name -> name.startsWith(partial))
				.forEach(builder::suggest);
		return builder.buildFuture();
	}

	/** Lists every library item with a shortened one-line description. */
	private int list(CommandContext<CommandSourceStack> ctx) {
		CommandSender sender = sender(ctx);
		if (library().names().isEmpty()) {
			Message.ITEM_LIST_EMPTY.send(sender);
			return Command.SINGLE_SUCCESS;
		}
		Message.ITEM_LIST_HEADER.send(sender);
		for (String name : library().names()) {
			// Displays longer than 60 characters are cut to their first 57 plus "...", so an
			// 80-character display is shown as exactly 60 characters.
			String item = library().get(name).display();
			Message.ITEM_LIST_ENTRY.send(sender, name,
					item.length() > 60 ? item.substring(0, 57) + "..." : item);
		}
		// Library load problems follow the entries; this line is reached only when at least one
		// name exists.
		library().problems().forEach(problem -> Message.RELOAD_PROBLEM.send(sender, problem));
		return Command.SINGLE_SUCCESS;
	}

	/** Saves the held stack as a library item (overwriting an existing name). */
	private int save(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		Player player = player(ctx);
		// The name is lowercased before it is checked against ItemLibrary.NAME, so "Sword" is
		// stored as "sword".
		String name = StringArgumentType.getString(ctx, "name").toLowerCase(Locale.ROOT);
		if (!ItemLibrary.NAME.matcher(name).matches())
			throw fail(player, Message.ITEM_INVALID_NAME, name);
		ItemStack hand = player.getInventory().getItemInMainHand();
		if (hand.getType().isAir())
			throw fail(player, Message.ITEM_EMPTY_HAND);

		// Checked before writing so the reply can tell a replaced entry from a new one.
		boolean replaced = library().get(name) != null;
		try {
			library().save(name, hand);
		} catch (IOException | IllegalArgumentException e) {
			plugin.getLogger().log(Level.SEVERE, "Could not save library item " + name, e);
			throw fail(player, Message.COMMAND_ERROR, name);
		}
		// Runs only after a successful write, so the warm-up sees the updated library.
		recompile();
		(replaced ? Message.ITEM_REPLACED : Message.ITEM_SAVED).send(player, name);
		return Command.SINGLE_SUCCESS;
	}

	/** Gives an item copy to the target; full-inventory overflow is dropped. */
	private int give(CommandContext<CommandSourceStack> ctx, Player target, int amount) throws CommandSyntaxException {
		// The name is used as typed here, while save and delete lowercase theirs; an unknown name
		// surfaces from create as IllegalArgumentException.
		String name = StringArgumentType.getString(ctx, "name");
		ItemStack item;
		try {
			item = library().create("@" + name);
		} catch (IllegalArgumentException e) {
			throw fail(sender(ctx), Message.ITEM_NOT_FOUND, name);
		}
		int left = amount;
		// Example: 130 items with a max stack size of 64 are added as stacks of 64, 64 and 2;
		// Math.max(1, ...) keeps every stack at least 1, so the loop always ends.
		while (left > 0) {
			ItemStack stack = item.clone();
			stack.setAmount(Math.min(left, Math.max(1, item.getMaxStackSize())));
			left -= stack.getAmount();
			// addItem returns what did not fit, and each leftover is dropped at the target's
			// location.
			target.getInventory().addItem(stack).values()
					.forEach(leftover -> target.getWorld().dropItemNaturally(target.getLocation(), leftover));
		}
		// Reports the requested amount, including any part that was dropped on the ground.
		Message.ITEM_GIVEN.send(sender(ctx), amount, name, target.getName());
		return Command.SINGLE_SUCCESS;
	}

	/** Deletes a library item. */
	private int delete(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		// Lowercased so the lookup matches names stored by save.
		String name = StringArgumentType.getString(ctx, "name").toLowerCase(Locale.ROOT);
		try {
			// A false return means no such entry; the exception thrown for it is not an
			// IOException, so it passes through the catch unchanged.
			if (!library().delete(name))
				throw fail(sender(ctx), Message.ITEM_NOT_FOUND, name);
		} catch (IOException e) {
			plugin.getLogger().log(Level.SEVERE, "Could not delete library item " + name, e);
			throw fail(sender(ctx), Message.COMMAND_ERROR, name);
		}
		recompile();
		Message.ITEM_DELETED.send(sender(ctx), name);
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * Clears the resetter cache and warms up all loaded mines so that
	 * a changed library item takes effect immediately.
	 */
	private void recompile() {
		// The cache is cleared first so warmUp builds from the current library instead of reusing
		// cached results.
		plugin.getResetter().clearCache();
		plugin.getResetter().warmUp(registry().all());
	}

	private ItemLibrary library() {
		return plugin.getItemLibrary();
	}

	/**
	 * Uses the first player the selector resolves to, so a multi-match selector gives to one
	 * player only.
	 */
	private static Player target(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		return ctx.getArgument("player", PlayerSelectorArgumentResolver.class)
				.resolve(ctx.getSource()).getFirst();
	}
}
