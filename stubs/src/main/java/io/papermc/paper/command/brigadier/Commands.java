// Stand-in: Paper's command registrar, and the server's command line: dispatch and tab completion.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

public final class Commands {
    private static final Commands REGISTRAR = new Commands();
    private static CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    private Commands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** The one registrar handed to every commands lifecycle event. */
    public static Commands registrar() { return REGISTRAR; }

    /** Forgets every registered command, before the commands event is fired again. */
    public static void clear() { dispatcher = new CommandDispatcher<>(); }

    /** Registers node under its name and under each alias (a copy with the same requirement, command and children). */
    public Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases) {
        Set<String> labels = new LinkedHashSet<>();
        dispatcher.getRoot().addChild(node);
        labels.add(node.getName());
        for (String alias : aliases) {
            LiteralCommandNode<CommandSourceStack> copy = new LiteralCommandNode<>(alias, node.getCommand(), node.getRequirement());
            node.getChildren().forEach(copy::addChild);
            dispatcher.getRoot().addChild(copy);
            labels.add(alias);
        }
        return labels;
    }

    /**
     * Runs line (a leading '/' is dropped) as sender. False when no command has that label, or when the command
     * failed: then the error is sent to the sender, followed by where the input went wrong.
     */
    public static boolean dispatch(CommandSender sender, String line) {
        if (line.startsWith("/")) line = line.substring(1);
        CommandNode<CommandSourceStack> root = dispatcher.getRoot().getChild(line.split(" ", 2)[0]);
        if (root == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help.", NamedTextColor.RED));
            return false;
        }
        try {
            dispatcher.execute(line, new CommandSourceStack(sender));
            return true;
        } catch (CommandSyntaxException e) {
            sender.sendMessage(MessageComponentSerializer.message().deserialize(e.getRawMessage()).colorIfAbsent(NamedTextColor.RED));
            if (e.getContext() != null) sender.sendMessage(Component.text(e.getContext(), NamedTextColor.GRAY));
            return false;
        } catch (RuntimeException e) {
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command", NamedTextColor.RED));
            standin.Console.print("Command /" + line + " failed: " + standin.Console.trace(e));
            return false;
        }
    }

    /** Tab completions for the last argument of line (a leading '/' is dropped); a label is completed too. */
    public static List<String> suggest(CommandSender sender, String line) {
        if (line.startsWith("/")) line = line.substring(1);
        try {
            return dispatcher.getCompletionSuggestions(line, new CommandSourceStack(sender));
        } catch (CommandSyntaxException e) {
            return List.of();
        }
    }
}
