/*
 * Turns one typed command word into one of a fixed set of values, matching names without regard to
 * case and failing with the configured message when nothing matches. The `of` factory builds a map
 * from a lowercased name to each value, and `ofEnum` feeds it an enum's constants under their
 * constant names. Brigadier first reads a plain word, then `convert` lowercases it and looks it
 * up. Suggestions and examples are drawn from the same key set, so they list exactly the accepted
 * names.
 */
package me.evsalix.catamines.command.argument;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.argument.CustomArgumentType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import me.evsalix.catamines.command.CommandErrors;
import me.evsalix.catamines.lang.Message;

import org.bukkit.Bukkit;

/**
 * Argument with a fixed, case-insensitive set of choices.
 */
public final class ChoiceArgument<T> implements CustomArgumentType.Converted<T, String> {

    /**
     * Keys are lowercased names kept in insertion order, so suggestions and examples follow the
     * order of the given values; two values whose names differ only in case share one key, and the
     * later one wins.
     */
    private final Map<String, T> choices;
    private final Message invalid;

    private ChoiceArgument(Map<String, T> choices, Message invalid) {
        this.choices = choices;
        this.invalid = invalid;
    }

    public static <T> ChoiceArgument<T> of(Collection<T> values, Function<T, String> naming, Message invalid) {
        final Map<String, T> choices = new LinkedHashMap<>();
        // Lowercasing with Locale.ROOT here and in convert means lookups do not depend on the
        // server's default locale.
        values.forEach(v -> choices.put(naming.apply(v).toLowerCase(Locale.ROOT), v));
        return new ChoiceArgument<>(choices, invalid);
    }

    public static <E extends Enum<E>> ChoiceArgument<E> ofEnum(Class<E> type, Message invalid) {
        return of(List.of(type.getEnumConstants()), Enum::name, invalid);
    }

    @Override
    public T convert(String input) throws CommandSyntaxException {
        final T value = choices.get(input.toLowerCase(Locale.ROOT));
        if (value == null) {
            // convert receives no command source, so the error is built against the console
            // sender.
            throw CommandErrors.create(Bukkit.getConsoleSender(), invalid, input);
        }
        return value;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // The typed prefix is lowercased to match the lowercased keys, so "ST" still suggests
        // "stone".
        final String partial = builder.getRemainingLowerCase();
        choices.keySet().stream()
            .filter(key -> key.startsWith(partial))
            .forEach(builder::suggest);
        return builder.buildFuture();
    }

    @Override
    public ArgumentType<String> getNativeType() {
        // The client sees a plain single word, and whether it names a valid choice is checked only
        // in convert.
        return StringArgumentType.word();
    }

    @Override
    public Collection<String> getExamples() {
        return choices.keySet();
    }
}
