/*
 * Reads a block description that may carry bracketed states and braced NBT with quoted strings,
 * checks it with BaseBlockParser, and returns the raw text unchanged. readBlock scans to the first
 * space outside brackets, braces and quotes, so `player_head{profile:{name:"a b"}}` stays a single
 * argument. Suggestions and the client-side type are taken from the vanilla block-state argument.
 */
package me.evsalix.catamines.command.argument;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.sk89q.worldedit.extension.input.InputParseException;

import io.papermc.paper.command.brigadier.argument.ArgumentTypes;
import io.papermc.paper.command.brigadier.argument.CustomArgumentType;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.evsalix.catamines.command.CommandErrors;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.worldedit.BaseBlockParser;

import org.bukkit.block.BlockState;

/** Argument for a full WorldEdit block string, including states and NBT. **/
public final class WorldEditBlockArgument implements CustomArgumentType<String, BlockState> {

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return parse(reader, null);
    }

    @Override
    public <S> String parse(StringReader reader, S source) throws CommandSyntaxException {
        final int start = reader.getCursor();
        final String raw = readBlock(reader);
        // The parsed block is discarded and serves only as validation; callers receive the raw
        // string and must parse it again themselves.
        try {
            BaseBlockParser.parse(raw);
        } catch (InputParseException | IllegalArgumentException e) {
            // Both exception types are reported with their own message text, anchored at the start
            // of the block string.
            throw CommandErrors.createWithContext(
                reader, start, CommandErrors.senderOf(source),
                Message.SET_INVALID_BLOCKSTATE, e.getMessage()
            );
        }
        return raw;
    }

    static String readBlock(StringReader reader) {
        final int start = reader.getCursor();
        // Counts open brackets and braces minus closing ones without checking that they pair up,
        // so "[}" returns to depth 0.
        int depth = 0;
        char quote = '\0';
        while (reader.canRead()) {
            final char c = reader.peek();
            // Inside quotes, brackets and spaces do not count; a backslash consumes the next
            // character, so the quote in "a\"b" does not close the string.
            if (quote != '\0') {
                if (c == '\\' && reader.canRead(2)) {
                    reader.skip(); // the escaped character is skipped below
                } else if (c == quote) {
                    quote = '\0';
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                depth--;
            } else if (c == ' ' && depth <= 0) {
                break;
            }
            reader.skip();
        }
        // The terminating space is left unread for the next argument.
        return reader.getString().substring(start, reader.getCursor());
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Completion is delegated entirely to the vanilla block-state argument.
        return getNativeType().listSuggestions(context, builder);
    }

    @Override
    public ArgumentType<BlockState> getNativeType() {
        return ArgumentTypes.blockState();
    }

    @Override
    public Collection<String> getExamples() {
        return List.of("stone", "oak_stairs[facing=north]", "player_head{profile:{name:\"Notch\"}}");
    }
}
