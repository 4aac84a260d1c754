// Stand-in: Brigadier's parse or command error, carrying its message and where the input went wrong.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public Message getRawMessage() { return message; }

    /** The input up to where it went wrong, marked with "<--[HERE]"; null for an error without input. */
    public String getContext() {
        return input == null ? null : input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]";
    }

    @Override
    public String getMessage() {
        return input == null ? message.getString() : message.getString() + " at position " + cursor + ": " + getContext();
    }
}
