// Stand-in: Brigadier's dispatcher: parses input against the tree, checks requirements, runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new LiteralCommandNode<>("", null, s -> true);

    private record Parsed<S>(CommandNode<S> node, Map<String, Object> args, int cursor, CommandSyntaxException error) {}

    public CommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parse(root, new StringReader(input), source, new LinkedHashMap<>());
        if (parsed.error() != null) throw parsed.error();
        if (parsed.node().getCommand() == null) {
            throw error("Unknown or incomplete command", input, input.length());
        }
        return parsed.node().getCommand().run(new CommandContext<>(source, input, parsed.args()));
    }

    /**
     * The completions for the argument being typed at the end of input: the children of the deepest node the
     * text before it parses to, each offering the full text of that argument, sorted without regard to case.
     */
    public List<String> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        // Brigadier takes the ParseResults of a parse and returns a future of Suggestions with
        // ranges; this takes the raw input and returns only the sorted texts.
        Set<String> out = new LinkedHashSet<>();
        suggest(root, new StringReader(input), source, new LinkedHashMap<>(), out);
        List<String> sorted = new ArrayList<>(out);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    private void suggest(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args, Set<String> out)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        String rest = reader.getRemaining();
        CommandContext<S> context = new CommandContext<>(source, reader.getString(), args);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child instanceof LiteralCommandNode<S>) {
                if (rest.indexOf(' ') < 0) {
                    // This match is case-sensitive and skips a literal typed in full, whereas
                    // Brigadier's literal nodes compare in lower case and still offer an exact
                    // match.
                    if (child.getName().startsWith(rest) && !child.getName().equals(rest)) out.add(child.getName());
                } else if (rest.startsWith(child.getName() + " ")) {
                    reader.setCursor(start + child.getName().length() + 1);
                    suggest(child, reader, source, args, out);
                }
                reader.setCursor(start);
                continue;
            }
            ArgumentCommandNode<S, ?> argument = (ArgumentCommandNode<S, ?>) child;
            Map<String, Object> childArgs = new LinkedHashMap<>(args);
            boolean parsed;
            try {
                childArgs.put(child.getName(), argument.getType().parse(reader, source));
                parsed = true;
            } catch (CommandSyntaxException e) {
                parsed = false;
            }
            if (parsed && reader.canRead() && reader.peek() == ' ') {
                // This argument is complete; the text after its space belongs to a child.
                reader.skip();
                suggest(child, reader, source, childArgs, out);
            } else if (!parsed || !reader.canRead()) {
                // This argument is the one being typed (or does not parse yet): offer its completions.
                SuggestionsBuilder builder = new SuggestionsBuilder(reader.getString(), start);
                SuggestionProvider<S> provider = argument.getCustomSuggestions();
                Suggestions suggestions = (provider != null ? provider.getSuggestions(context, builder)
                        : argument.getType().listSuggestions(context, builder)).join();
                out.addAll(suggestions.getList());
            }
            reader.setCursor(start);
        }
    }

    /**
     * No redirects or forks are followed here, unlike Brigadier, and the first child that parses
     * to the end wins, where Brigadier gathers every parse and ranks them.
     */
    private Parsed<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) {
        if (!reader.canRead()) return new Parsed<>(node, args, reader.getCursor(), null);
        int start = reader.getCursor();
        String word = reader.getRemaining().split(" ", 2)[0];
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> && child.getName().equals(word)) candidates = List.of(child);
        }
        if (candidates.isEmpty()) {
            for (CommandNode<S> child : node.getChildren()) {
                if (child instanceof ArgumentCommandNode<S, ?>) candidates.add(child);
            }
        }
        Parsed<S> best = new Parsed<>(node, args, start, error("Unknown or incomplete command", reader.getString(), start));
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) continue;
            Map<String, Object> childArgs = new LinkedHashMap<>(args);
            try {
                if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    childArgs.put(child.getName(), argument.getType().parse(reader, source));
                } else {
                    reader.setCursor(start + word.length());
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw error("Expected whitespace to end one argument, but found trailing data", reader.getString(), reader.getCursor());
                }
                if (reader.canRead()) reader.skip();
                Parsed<S> parsed = parse(child, reader, source, childArgs);
                if (parsed.error() == null) return parsed;
                if (parsed.cursor() >= best.cursor()) best = parsed;
            } catch (CommandSyntaxException e) {
                best = new Parsed<>(child, childArgs, start, e);
            } finally {
                reader.setCursor(start);
            }
        }
        return best;
    }

    private static CommandSyntaxException error(String message, String input, int cursor) {
        StringReader at = new StringReader(input);
        at.setCursor(cursor);
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(at);
    }
}
