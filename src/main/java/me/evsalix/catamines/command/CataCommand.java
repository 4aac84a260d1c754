/*
 * Assembles the /catamines Brigadier tree from a fixed list of subcommands and registers it with
 * Paper. The constructor creates every subcommand once and keeps the help command in its own field
 * so the bare root can show it. register then asks each subcommand for its literal nodes and
 * attaches them under the root before registering the tree with three aliases. getSubCommands
 * exposes that same list, and the help command receives this object through its constructor.
 */
package me.evsalix.catamines.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.commands.generic.ConfirmCommand;
import me.evsalix.catamines.commands.generic.HelpCommand;
import me.evsalix.catamines.commands.generic.ItemCommand;
import me.evsalix.catamines.commands.generic.ListCommand;
import me.evsalix.catamines.commands.generic.RedoCommand;
import me.evsalix.catamines.commands.generic.ReloadCommand;
import me.evsalix.catamines.commands.generic.UndoCommand;
import me.evsalix.catamines.commands.generic.VersionCommand;
import me.evsalix.catamines.commands.mine.CreateCommand;
import me.evsalix.catamines.commands.mine.DeleteCommand;
import me.evsalix.catamines.commands.mine.DisplayNameCommand;
import me.evsalix.catamines.commands.mine.GuiCommand;
import me.evsalix.catamines.commands.mine.InfoCommand;
import me.evsalix.catamines.commands.mine.PatternCommand;
import me.evsalix.catamines.commands.mine.RedefineCommand;
import me.evsalix.catamines.commands.mine.RegionCommand;
import me.evsalix.catamines.commands.mine.RemainingCommand;
import me.evsalix.catamines.commands.mine.RenameCommand;
import me.evsalix.catamines.commands.mine.ResetCommand;
import me.evsalix.catamines.commands.mine.SetCommand;
import me.evsalix.catamines.commands.mine.TeleportCommand;
import me.evsalix.catamines.commands.mine.TimerCommand;
import me.evsalix.catamines.commands.mine.UnsetCommand;
import me.evsalix.catamines.commands.mine.WorldGuardCommand;

/** Builds the {@code /catamines} command tree. */
public final class CataCommand {

    /**
     * Extra root labels passed to Paper, so /cm, /cmine and /cmines reach the same tree as
     * /catamines.
     */
    private static final List<String> ALIASES = List.of("cm", "cmine", "cmines");

    private final HelpCommand help;
    private final List<SubCommand> subCommands;

    public CataCommand(CataMines plugin) {
        // Created before the list so the root's executes handler can reach it. HelpCommand
        // receives this object while subCommands is still unset, so calling getSubCommands from
        // HelpCommand's constructor would return null.
        this.help = new HelpCommand(plugin, this);
        // The list order is the order in which nodes are attached under the root. List.of makes
        // the list unmodifiable.
        this.subCommands = List.of(
                help,
                new ListCommand(plugin),
                new InfoCommand(plugin),
                new CreateCommand(plugin),
                new DeleteCommand(plugin),
                new RenameCommand(plugin),
                new DisplayNameCommand(plugin),
                new RedefineCommand(plugin),
                new RegionCommand(plugin),
                new PatternCommand(plugin),
                new SetCommand(plugin),
                new UnsetCommand(plugin),
                new ResetCommand(plugin),
                new TeleportCommand(plugin),
                new TimerCommand(plugin),
                new RemainingCommand(plugin),
                new WorldGuardCommand(plugin),
                new GuiCommand(plugin),
                new ReloadCommand(plugin),
                new VersionCommand(plugin),
                new ItemCommand(plugin),
                new ConfirmCommand(plugin),
                new UndoCommand(plugin),
                new RedoCommand(plugin));
    }

    /** Registers the root and its sub-command nodes on Paper's command registrar. */
    public void register(Commands registrar) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("catamines")
                .executes(ctx -> {
                    help.show(ctx.getSource().getSender());
                    return Command.SINGLE_SUCCESS;
                });
        // A subcommand can return several literals, its name plus each alias, and each carries its
        // own requirement check. That is why the nodes are attached one by one.
        subCommands.forEach(sub -> sub.createNodes().forEach(root::then));
        // The tree is built only after every child is attached. Changes made to root after this
        // point would not reach the registered node.
        registrar.register(root.build(), "CataMines command", ALIASES);
    }

    public List<SubCommand> getSubCommands() {
        return subCommands;
    }
}
