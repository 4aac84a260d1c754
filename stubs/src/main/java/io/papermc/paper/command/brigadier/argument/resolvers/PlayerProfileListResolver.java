// Stand-in: Paper's parsed list of player profiles (here: players known by name, online or not).
package io.papermc.paper.command.brigadier.argument.resolvers;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Collection;

import org.bukkit.OfflinePlayer;

@FunctionalInterface
public interface PlayerProfileListResolver {

    Collection<OfflinePlayer> resolve(CommandSourceStack source) throws CommandSyntaxException;
}
