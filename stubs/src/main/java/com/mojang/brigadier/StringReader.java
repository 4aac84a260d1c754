// Stand-in: Brigadier's cursor over the command input.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public char peek(int offset) { return string.charAt(cursor + offset); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) skip();
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"' && peek() != '\'') return readUnquotedString();
        char quote = read();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = read();
            // Any character may follow a backslash here, whereas Brigadier accepts only the quote
            // or a backslash and otherwise throws an invalid escape error.
            if (c == '\\' && canRead()) out.append(read());
            else if (c == quote) return out.toString();
            else out.append(c);
        }
        throw new SimpleCommandExceptionType(new LiteralMessage("Unclosed quoted string")).createWithContext(this);
    }

    public int readInt() throws CommandSyntaxException {
        return (int) readNumber(false);
    }

    public double readDouble() throws CommandSyntaxException {
        return readNumber(true);
    }

    private double readNumber(boolean decimal) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || decimal && peek() == '.')) skip();
        try {
            String text = string.substring(start, cursor);
            return decimal ? Double.parseDouble(text) : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new SimpleCommandExceptionType(new LiteralMessage("Invalid number")).createWithContext(this);
        }
    }
}
