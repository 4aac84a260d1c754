/*
 * Registers "reload" with two forms: without arguments it runs reloadAll, with a mine name
 * reloadOne. reloadAll saves mine states, then reloads config, language, item and rule libraries,
 * mine defaults and all mines, recompiles rules, rebuilds the resetter cache and gathers problems
 * from every source into one report. reloadOne reloads one file through the registry and reports
 * its ReloadOutcome. mineFiles supplies names both for completion and for the case-correcting
 * lookup.
 */
package me.evsalix.catamines.commands.generic;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.stream.Stream;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.lang.Lang;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.yaml.MineFormatException;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.runtime.MineRegistry;

import org.bukkit.command.CommandSender;

/**
 * Reloads configuration, libraries and all mine files, or a single mine,
 * without restarting the server. Broken files do not prevent working mines
 * from loading; their problems are reported here.
 */
public class ReloadCommand extends SubCommand {

	/** Maximum number of problem lines shown per section. */
	private static final int MAX_PROBLEMS = 5;

	public ReloadCommand(CataMines plugin) {
		super(plugin, "reload", Message.RELOAD_USAGE, Message.RELOAD_DESCRIPTION);
	}

	@Override
	protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
		node.executes(this::reloadAll)
				.then(argument("mine", StringArgumentType.word())
						.suggests((ctx, builder) -> {
							// Both sides are lowercased, so completion ignores case.
							String partial = builder.getRemainingLowerCase();
							mineFiles().stream()
									.filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
									.forEach(builder::suggest);
							return builder.buildFuture();
						})
						.executes(this::reloadOne));
	}

	private int reloadAll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		CommandSender sender = sender(ctx);
		// States are saved before anything is reloaded, so progress of the loaded mines is written
		// out first.
		registry().saveAllStates();
		plugin.prepareConfig();
		plugin.reloadConfig();
		Lang.get().load();
		// Language problems are captured right after the language load; the other sources are
		// queried after all loading is done.
		List<String> langProblems = Lang.get().problems();
		plugin.getItemLibrary().load();
		plugin.getRuleLibrary().load();
		List<String> defaultsProblems = plugin.loadMineDefaults();
		MineRegistry.LoadResult result;
		try {
			result = registry().loadAll();
		} catch (IOException e) {
			plugin.getLogger().log(Level.SEVERE, "Could not reload mines", e);
			throw fail(sender, Message.COMMAND_ERROR, "reload");
		}
		// Reached only if loadAll succeeded; when it throws, rule tasks are not cancelled, rules
		// are not recompiled and the cache is not rebuilt.
		plugin.getRuleTasks().cancelAll();
		plugin.getRuleLibrary().compileAll();
		// Mines may have changed — stale layouts must not be reused.
		plugin.getResetter().clearCache();
		plugin.getResetter().warmUp(registry().all());

		// A case-insensitive TreeMap reports suspended mines alphabetically regardless of case.
		Map<String, List<String>> suspended = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (Mine mine : registry().all()) {
			List<String> problems = plugin.getResetter().problems(mine);
			if (!problems.isEmpty())
				suspended.put(mine.name(), problems);
		}
		Map<String, MineFormatException> broken = registry().broken();
		List<String> itemProblems = plugin.getItemLibrary().problems();
		List<String> ruleProblems = plugin.getRuleLibrary().problems();

		// Only when all six problem sources are empty is the plain success message sent.
		if (suspended.isEmpty() && broken.isEmpty() && itemProblems.isEmpty()
				&& ruleProblems.isEmpty() && defaultsProblems.isEmpty() && langProblems.isEmpty()) {
			Message.RELOAD_SUCCESS.send(sender, result.loaded());
			return Command.SINGLE_SUCCESS;
		}
		// Each suspended or broken mine counts once, but a non-empty language, defaults, item or
		// rule list counts as a single problem; 2 broken mines plus 7 item problems give 3.
		Message.RELOAD_PROBLEMS.send(sender, result.loaded(),
				suspended.size() + broken.size()
						+ (itemProblems.isEmpty() ? 0 : 1)
						+ (ruleProblems.isEmpty() ? 0 : 1)
						+ (defaultsProblems.isEmpty() ? 0 : 1)
						+ (langProblems.isEmpty() ? 0 : 1));
		// Sections are sent in a fixed order: language, defaults, items, rules, broken mines, then
		// suspended mines.
		if (!langProblems.isEmpty()) {
			Message.RELOAD_LANG.send(sender);
			sendProblems(sender, langProblems);
		}
		if (!defaultsProblems.isEmpty()) {
			Message.RELOAD_DEFAULTS.send(sender);
			sendProblems(sender, defaultsProblems);
		}
		if (!itemProblems.isEmpty()) {
			Message.RELOAD_ITEMS.send(sender);
			sendProblems(sender, itemProblems);
		}
		if (!ruleProblems.isEmpty()) {
			Message.RELOAD_RULES.send(sender);
			sendProblems(sender, ruleProblems);
		}
		broken.forEach((name, exception) -> {
			Message.RELOAD_BROKEN.send(sender, name);
			sendProblems(sender, exception.getProblems());
		});
		suspended.forEach((name, problems) -> {
			Message.RELOAD_SUSPENDED.send(sender, name);
			sendProblems(sender, problems);
		});
		return Command.SINGLE_SUCCESS;
	}

	private int reloadOne(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		CommandSender sender = sender(ctx);
		String name = StringArgumentType.getString(ctx, "mine");
		// Normalize to the actual file name.
		name = mineFiles().stream().filter(name::equalsIgnoreCase).findFirst().orElse(name);
		MineRegistry.ReloadOutcome outcome;
		try {
			outcome = registry().reload(name);
		} catch (IOException e) {
			plugin.getLogger().log(Level.SEVERE, "Could not reload mine " + name, e);
			throw fail(sender, Message.COMMAND_ERROR, name);
		}
		switch (outcome) {
			// Only NOT_FOUND makes the command fail; every other outcome sends its message and
			// returns success.
			case NOT_FOUND -> throw fail(sender, Message.RELOAD_MINE_NOT_FOUND, name);
			case REMOVED -> Message.RELOAD_MINE_REMOVED.send(sender, name);
			case BROKEN -> {
				Message.RELOAD_BROKEN.send(sender, name);
				// Reads the exception the registry recorded under this name for the BROKEN
				// outcome.
				sendProblems(sender, registry().broken().get(name).getProblems());
			}
			case LOADED -> {
				// The LOADED outcome is taken to mean the registry now holds the mine, hence
				// orElseThrow.
				Mine mine = registry().get(name).orElseThrow();
				List<String> problems = plugin.getResetter().problems(mine);
				if (problems.isEmpty())
					Message.RELOAD_MINE_LOADED.send(sender, name);
				else {
					Message.RELOAD_SUSPENDED.send(sender, name);
					sendProblems(sender, problems);
				}
			}
			// Any other outcome sends nothing and still returns success.
			default -> {
			}
		}
		return Command.SINGLE_SUCCESS;
	}

	private static void sendProblems(CommandSender sender, List<String> problems) {
		// With 8 problems, the first 5 are shown followed by a "3 more" line.
		problems.stream().limit(MAX_PROBLEMS).forEach(problem -> Message.RELOAD_PROBLEM.send(sender, problem));
		if (problems.size() > MAX_PROBLEMS)
			Message.RELOAD_MORE.send(sender, problems.size() - MAX_PROBLEMS);
	}

	/** Known mine names plus the .yml files in the mines folder, for suggestions and lookup. */
	private List<String> mineFiles() {
		// The case-insensitive set merges "Gold" and "gold" into one entry; add keeps the first
		// spelling, so registry names take precedence over file names.
		TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		names.addAll(registry().fileNames());
		Path dir = registry().minesDir();
		// A missing folder leaves only the registry names, and listing errors are ignored as well,
		// so completion and lookup still work.
		if (Files.isDirectory(dir)) {
			try (Stream<Path> files = Files.list(dir)) {
				files.map(p -> p.getFileName().toString())
						.filter(f -> f.endsWith(".yml"))
						.map(f -> f.substring(0, f.length() - ".yml".length()))
						.forEach(names::add);
			} catch (IOException ignored) {
			}
		}
		// Returns a sorted, unmodifiable copy of the names.
		return List.copyOf(names);
	}
}
