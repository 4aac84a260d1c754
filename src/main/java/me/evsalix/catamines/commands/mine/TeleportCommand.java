/*
 * Teleports a player to the top centre of a mine while keeping their facing direction. The player
 * is the sender by default, or the one chosen by a selector. The mine is compiled through the
 * resetter on every call, and a compile failure is reported with its problems joined by "; ".
 * Confirmation goes to the player when they moved themselves, and otherwise to the sender.
 */
package me.evsalix.catamines.commands.mine;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.worldedit.CompiledMine;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class TeleportCommand extends SubCommand {

    public TeleportCommand(CataMines plugin) {
        super(plugin, "teleport", Message.TELEPORT_USAGE, Message.TELEPORT_DESCRIPTION, "tp");
    }

    @Override
    protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
        node.then(singleMine()
                .executes(context -> teleport(context, player(context)))
                .then(argument("player", ArgumentTypes.player())
                        .executes(context -> teleport(context, context.getArgument("player", PlayerSelectorArgumentResolver.class)
                                .resolve(context.getSource()).getFirst()))));
    }

    private int teleport(CommandContext<CommandSourceStack> context, Player player) throws CommandSyntaxException {
        Mine mine = mine(context);

        CompiledMine compiled;
        try {
            compiled = plugin.getResetter().compile(mine);
        } catch (CompiledMine.CompileException exception) {
            throw fail(sender(context), Message.TELEPORT_FAILED, mine.name(), String.join("; ", exception.problems()));
        }

        Location top = compiled.topCenter();
        // Yaw and pitch are copied from the player so only position changes and the view does not
        // snap to a fixed direction.
        top.setYaw(player.getLocation().getYaw());
        top.setPitch(player.getLocation().getPitch());

        player.teleport(top);

        // Chooses between the self message and the one naming the other player.
        if (player.equals(sender(context))) {
            Message.TELEPORT_SUCCESS.send(player, mine.name());
        } else {
            Message.TELEPORT_SUCCESS_OTHER.send(sender(context), player.getName(), mine.name());
        }

        // Reports a single success to Brigadier.
        return Command.SINGLE_SUCCESS;
    }
}
