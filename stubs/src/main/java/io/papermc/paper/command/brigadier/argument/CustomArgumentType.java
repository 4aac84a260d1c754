// Stand-in: Paper's server-side argument type, announced to clients as a native type.
package io.papermc.paper.command.brigadier.argument;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

public interface CustomArgumentType<T, N> extends ArgumentType<T> {

    ArgumentType<N> getNativeType();

    /** Completions default to those of the native type. */
    @Override
    default <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return getNativeType().listSuggestions(context, builder);
    }

    /** A type read as its native type, then converted. */
    interface Converted<T, N> extends CustomArgumentType<T, N> {

        T convert(N nativeValue) throws CommandSyntaxException;

        @Override
        default T parse(StringReader reader) throws CommandSyntaxException {
            return convert(getNativeType().parse(reader));
        }

        @Override
        default <S> T parse(StringReader reader, S source) throws CommandSyntaxException {
            return convert(getNativeType().parse(reader, source));
        }
    }
}
