// Stand-in: Paper's parsed player selector, resolved against the command source when the command runs.
package io.papermc.paper.command.brigadier.argument.resolvers.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.List;

import org.bukkit.entity.Player;

@FunctionalInterface
public interface PlayerSelectorArgumentResolver {

    /** The matching online players; an error when there are none. */
    List<Player> resolve(CommandSourceStack source) throws CommandSyntaxException;
}
