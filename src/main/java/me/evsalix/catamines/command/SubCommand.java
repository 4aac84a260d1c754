/*
 * Base class for /catamines subcommands. It derives a permission node from the name, builds one
 * Brigadier literal per name and alias guarded by that permission, and supplies helpers that
 * resolve the mine target. Subclasses describe their arguments in build and usually end in
 * forEachTarget. forEachTarget applies a TargetAction to one mine or, after an admin check and a
 * confirmation, to every permitted mine. run saves each changed definition through the registry
 * and hands the previous definitions to UndoManager as a single entry.
 */
package me.evsalix.catamines.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.command.brigadier.argument.CustomArgumentType;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.argument.MineTargetArgument;
import me.evsalix.catamines.command.target.CommandTarget;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.runtime.MineRegistry;
import me.evsalix.catamines.utils.undo.UndoManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * A subcommand of the {@code /catamines} command tree.
 *
 * <p>Each subcommand describes its Brigadier structure in {@link #build(LiteralArgumentBuilder)} and
 * carries its own permission derived from its name: {@code catamines.<name>} (e.g. {@code catamines.create})
 * for every mine, or {@code catamines.<name>.<mine>} for a specific mine.
 */
public abstract class SubCommand {

    /** Permission required to run a subcommand against the global target. */
    public static final String ADMIN_PERMISSION = "catamines.admin";

    /** Name of the mine target argument. */
    public static final String TARGET = "target";

    protected final CataMines plugin;
    private final String name;
    /**
     * Fixed to catamines.<name> at construction. Per-mine checks append .<mine>; for example,
     * catamines.reset.gold covers a mine named gold.
     */
    private final String permission;
    private final @Nullable Message usage;
    private final @Nullable Message description;
    private final List<String> aliases;

    protected SubCommand(CataMines plugin, String name,
                         @Nullable Message usage, @Nullable Message description, String... aliases) {
        this.plugin = plugin;
        this.name = name;
        this.permission = "catamines." + name;
        this.usage = usage;
        this.description = description;
        this.aliases = List.of(aliases);
    }

    /**
     * Builds this subcommand's Brigadier structure onto {@code node}, which is already the top-level
     * literal carrying the access requirement. Add {@code .executes()} to make {@code /catamines <sub>}
     * itself run the command.
     */
    protected abstract void build(LiteralArgumentBuilder<CommandSourceStack> node);

    /**
     * The subcommand's root nodes (primary name, then each alias), each carrying the access requirement
     * and the structure set by {@link #build(LiteralArgumentBuilder)}.
     */
    public List<LiteralCommandNode<CommandSourceStack>> createNodes() {
        // The primary name comes first, then the aliases. build runs once per literal on a fresh
        // builder, so a subclass must be able to build the same structure more than once.
        return Stream.concat(Stream.of(name), aliases.stream())
                .map(literal -> {
                    LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal(literal)
                            .requires(source -> hasAccess(source.getSender()));
                    build(node);
                    return node.build();
                })
                .toList();
    }

    /** {@code true} when {@code sender} holds this subcommand's permission or a per-mine permission for it. */
    public boolean hasAccess(CommandSender sender) {
        return sender.hasPermission(permission)
                || registry().names().stream().anyMatch(mine -> sender.hasPermission(permission + "." + mine));
    }

    /**
     * {@code true} when {@code sender} may use this subcommand on the mine named {@code mineName}: the
     * subcommand's permission or the mine-scoped {@code catamines.<sub>.<mine>}.
     */
    public boolean canUse(CommandSender sender, String mineName) {
        // Unlike hasAccess, checks one named mine. For subcommand reset and mine gold, it accepts
        // catamines.reset or catamines.reset.gold.
        return sender.hasPermission(permission) || sender.hasPermission(permission + "." + mineName);
    }

    /** The subcommand name. */
    public String getName() {
        return name;
    }

    /** The usage message, or {@code null} if none is defined. */
    public @Nullable Message getUsage() {
        return usage;
    }

    /** The description message, or {@code null} if none is defined. */
    public @Nullable Message getDescription() {
        return description;
    }

    protected MineRegistry registry() {
        return plugin.getMineRegistry();
    }

    /** The mine target argument node ({@code <target>}) of the given kind, allowing the global target. */
    protected RequiredArgumentBuilder<CommandSourceStack, CommandTarget> target(MineTargetArgument.Kind kind) {
        // The final true allows the global target, which forEachTarget handles on its own path.
        return argument(TARGET, new MineTargetArgument(registry(), this, kind, true));
    }

    /** A target argument for exactly one mine, without the global target. */
    protected RequiredArgumentBuilder<CommandSourceStack, CommandTarget> singleMine() {
        // Uses the same argument name as target, so mine and forEachTarget read either one through
        // TARGET.
        return argument(TARGET, new MineTargetArgument(registry(), this, MineTargetArgument.Kind.MINE, false));
    }

    /** An argument node; custom argument types supply their own suggestions. */
    protected static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        RequiredArgumentBuilder<CommandSourceStack, T> builder = Commands.argument(name, type);
        // Only custom types get listSuggestions set as the suggestion provider. Other types are
        // left without an explicit one.
        if (type instanceof CustomArgumentType) {
            builder.suggests(type::listSuggestions);
        }
        return builder;
    }

    protected static CommandSender sender(CommandContext<CommandSourceStack> ctx) {
        return ctx.getSource().getSender();
    }

    /** The sender as a {@link Player}, or an {@code only_players} error for console. */
    protected static Player player(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (sender(ctx) instanceof Player player) {
            return player;
        }
        throw CommandErrors.create(sender(ctx), Message.ONLY_PLAYERS);
    }

    /** {@code message} as a command exception, so call sites read {@code throw fail(sender, reason)}. */
    protected static CommandSyntaxException fail(CommandSender sender, Message message, Object... args) {
        return CommandErrors.create(sender, message, args);
    }

    /** The registered {@link Mine} the resolved target names, throwing {@code mine_not_exists} or permission errors. */
    protected Mine mine(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandTarget target = ctx.getArgument(TARGET, CommandTarget.class);
        // The name is looked up at execution time, so a mine deleted since the argument was parsed
        // fails here with mine_not_exists.
        Mine mine = registry().get(target.mine())
                .orElseThrow(() -> fail(sender(ctx), Message.MINE_NOT_EXISTS));
        // Permission is checked only after existence, so an unknown mine reports mine_not_exists
        // even to a sender without permission.
        if (!canUse(sender(ctx), mine.name())) throw fail(sender(ctx), Message.NO_PERMISSION);
        return mine;
    }

    /**
     * Runs {@code action} against this subcommand's target. A single mine applies to that mine, passing
     * failures to the caller. The global target needs the admin permission and a confirmation, then applies
     * mine-by-mine so one failure never stops the rest; the whole run records as one undo entry.
     */
    protected int forEachTarget(CommandContext<CommandSourceStack> ctx, TargetAction action)
            throws CommandSyntaxException {
        CommandSender sender = sender(ctx);
        CommandTarget target = ctx.getArgument(TARGET, CommandTarget.class);
        // The full typed command. It serves as the undo entry label and appears in log messages.
        String description = "/" + ctx.getInput();

        // A named mine runs immediately with throwOnFailure, so its errors reach Brigadier and no
        // confirmation is requested.
        if (!target.isGlobal()) {
            run(sender, List.of(mine(ctx)), target, action, description, true);
            return Command.SINGLE_SUCCESS;
        }

        // A global run needs catamines.admin on top of node access. Per-mine permissions alone are
        // not enough.
        if (!sender.hasPermission(ADMIN_PERMISSION)) throw fail(sender, Message.NO_PERMISSION);

        // The list is filtered by canUse, so only mines the sender may use are counted. An empty
        // result fails before any confirmation is requested.
        List<Mine> preview = permitted(sender, target);
        if (preview.isEmpty()) throw fail(sender, Message.NO_MINES);

        // The callback runs outside this command's execution, so errors thrown inside it are sent
        // to the sender directly instead of being returned to Brigadier.
        ConfirmationManager.request(sender, preview.size(), () -> {
            try {
                // Re-resolve at confirm time: the mines may have changed since the request.
                run(sender, permitted(sender, target), target, action, description, false);
            } catch (CommandSyntaxException e) {
                CommandErrors.send(sender, e);
            }
        });
        return Command.SINGLE_SUCCESS;
    }

    /** The resolved target's mines that {@code sender} may use. */
    private List<Mine> permitted(CommandSender sender, CommandTarget target) {
        return target.mines(registry()).stream().filter(mine -> canUse(sender, mine.name())).toList();
    }

    /**
     * Applies {@code action} to each mine, collecting an undo snapshot. Only mines whose
     * {@link MineDefinition} actually changed are persisted and recorded, so skipped mines stay out of the undo
     * stack. A {@code throwOnFailure} run (a single, named mine) lets failures propagate so the caller reports them;
     * otherwise they are caught per mine, reported, and the run carries on.
     */
    private void run(CommandSender sender, List<Mine> mines, CommandTarget target,
                     TargetAction action, String description, boolean throwOnFailure)
            throws CommandSyntaxException {
        // Maps each mine name to its definition before the change, in run order. Only mines whose
        // update succeeded are added.
        Map<String, @Nullable MineDefinition> before = new LinkedHashMap<>();
        try {
            for (Mine mine : mines) {
                MineDefinition old = mine.definition();
                MineDefinition updated;
                try {
                    updated = action.apply(sender, mine, target);
                } catch (CommandSyntaxException e) {
                    // For a single mine, the exception is rethrown so the caller reports it. The
                    // finally block still records whatever was saved before the failure.
                    if (throwOnFailure) throw e;
                    CommandErrors.send(sender, e);
                    continue;
                } catch (RuntimeException e) {
                    if (throwOnFailure) throw e;
                    plugin.getLogger().log(java.util.logging.Level.SEVERE,
                            "Failed to run " + description + " on " + mine.name(), e);
                    Message.COMMAND_ERROR.send(sender, mine.name());
                    continue;
                }
                // This is an identity comparison. An action signals no change by returning the
                // same definition object, and such mines are neither saved nor recorded.
                if (updated == old) continue;
                try {
                    // The old definition is recorded only after update returns, so a failed save
                    // leaves that mine out of the undo entry.
                    registry().update(mine, updated);
                    before.put(mine.name(), old);
                } catch (IOException e) {
                    plugin.getLogger().log(java.util.logging.Level.SEVERE,
                            "Could not save mine " + mine.name(), e);
                    Message.SAVE_FAILED.send(sender, mine.name());
                }
            }
        } finally {
            // Running in finally means definitions already saved are recorded even if a rethrown
            // exception ends the loop early. The map can be empty when no mine changed.
            UndoManager.record(sender, before, description);
        }
    }

    /** An action applied to one mine, returning its new definition. */
    @FunctionalInterface
    public interface TargetAction {
        /**
         * Returns the mine's new definition, or the same instance when nothing should change. It
         * may throw a CommandSyntaxException to report a failure for that mine.
         */
        MineDefinition apply(CommandSender sender, Mine mine, CommandTarget target) throws CommandSyntaxException;
    }
}
