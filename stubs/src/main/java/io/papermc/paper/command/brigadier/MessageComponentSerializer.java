// Stand-in: Paper's conversion between adventure components and Brigadier messages.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.ComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class MessageComponentSerializer implements ComponentSerializer<Component, Component, Message> {
    private static final MessageComponentSerializer INSTANCE = new MessageComponentSerializer();

    /** A message keeping its component, read as plain text where only a string is wanted. */
    private record ComponentMessage(Component component) implements Message {
        @Override
        public String getString() { return PlainTextComponentSerializer.plainText().serialize(component); }
    }

    private MessageComponentSerializer() {}

    public static MessageComponentSerializer message() { return INSTANCE; }

    @Override
    public Message serialize(Component component) { return new ComponentMessage(component); }

    @Override
    public Component deserialize(Message message) {
        return message instanceof ComponentMessage m ? m.component() : Component.text(message.getString());
    }
}
