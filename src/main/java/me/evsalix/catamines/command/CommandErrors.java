/*
 * Turns localized Message components into Brigadier CommandSyntaxExceptions and back into chat.
 * The message is rendered for the sender and serialized into the exception through Paper's
 * MessageComponentSerializer. send deserializes the raw message to deliver it, so formatting
 * survives the round trip.
 */
package me.evsalix.catamines.command;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.MessageComponentSerializer;

import me.evsalix.catamines.lang.Message;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/** Builds and sends {@link CommandSyntaxException}s whose text comes from a {@link Message}. */
public final class CommandErrors {

    private CommandErrors() {
    }

    /** A failure message with no cursor context, for use inside command logic rather than argument parsing. */
    public static CommandSyntaxException create(CommandSender sender, Message message, Object... args) {
        return type(sender, message, args).create();
    }

    /** A failure message pointing at {@code start} in {@code reader}, for use inside argument parsing. */
    public static CommandSyntaxException createWithContext(StringReader reader, int start,
                                                           CommandSender sender, Message message, Object... args) {
        // Moves the reader back so the error's context snippet and caret point at the start of the
        // bad argument, not at wherever parsing stopped.
        reader.setCursor(start);
        return type(sender, message, args).createWithContext(reader);
    }

    /** Sends a caught {@link CommandSyntaxException}'s message to {@code sender}. */
    public static void send(CommandSender sender, CommandSyntaxException e) {
        // getRawMessage returns the stored Message without the input context that getMessage
        // appends, so it deserializes back to the component as it was built.
        sender.sendMessage(MessageComponentSerializer.message().deserialize(e.getRawMessage()));
    }

    /** The sender of a Brigadier command {@code source}, or the console if it is not a {@link CommandSourceStack}. */
    public static CommandSender senderOf(Object source) {
        // Any source that is not a CommandSourceStack, including null, maps to the console sender.
        return source instanceof CommandSourceStack stack ? stack.getSender() : Bukkit.getConsoleSender();
    }

    /**
     * Creates a new exception type on every call, because the text depends on the sender and the
     * arguments.
     */
    private static SimpleCommandExceptionType type(CommandSender sender, Message message, Object... args) {
        return new SimpleCommandExceptionType(MessageComponentSerializer.message().serialize(
                message.component(sender, args)));
    }
}
