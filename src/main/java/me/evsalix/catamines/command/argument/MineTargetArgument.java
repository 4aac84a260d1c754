/*
 * Parses tokens such as "mine", "mine:region" or "mine:variant:region" into a CommandTarget,
 * checks each segment against the registered mines, and offers tab completion for the segment
 * being typed. Kind limits how many colon segments are allowed and decides whether the second
 * segment names a region or a variant. The wildcards flag decides whether "*" may appear. Parsing
 * splits the token, rejects bad shapes, returns a global target without any lookup, and otherwise
 * resolves the mine and validates the remaining segments. Suggestions filter first-segment mine
 * names through the SubCommand's canUse, and both paths share stepRegions for the third segment.
 */
package me.evsalix.catamines.command.argument;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.argument.ArgumentTypes;
import io.papermc.paper.command.brigadier.argument.CustomArgumentType;
import io.papermc.paper.command.brigadier.argument.resolvers.PlayerProfileListResolver;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import me.evsalix.catamines.command.CommandErrors;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.command.target.CommandTarget;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.runtime.MineRegistry;

import org.bukkit.command.CommandSender;

/**
 * Resolves a colon-separated mine target token, with as many segments as the {@link Kind} allows.
 */
public final class MineTargetArgument implements CustomArgumentType<CommandTarget, PlayerProfileListResolver> {

    public enum Kind {
        MINE, REGION, STEP;

        /**
         * Maximum number of colon segments for this kind; shorter tokens are also accepted, so a
         * STEP target may be just "mine".
         */
        int segments() {
            return switch (this) {
                case MINE -> 1;
                case REGION -> 2;
                case STEP -> 3;
            };
        }
    }

    private final MineRegistry registry;
    private final SubCommand command;
    private final Kind kind;
    private final boolean wildcards;

    public MineTargetArgument(MineRegistry registry, SubCommand command, Kind kind, boolean wildcards) {
        this.registry = registry;
        this.command = command;
        this.kind = kind;
        this.wildcards = wildcards;
    }

    @Override
    public CommandTarget parse(StringReader reader) throws CommandSyntaxException {
        // Without a source, null is passed on to senderOf.
        return parse(reader, null);
    }

    @Override
    public <S> CommandTarget parse(StringReader reader, S source) throws CommandSyntaxException {
        final CommandSender sender = CommandErrors.senderOf(source);
        final int start = reader.getCursor();
        final String raw = readToken(reader);
        // The -1 limit keeps trailing empty strings, so "a:" becomes ["a", ""] and is rejected as
        // an empty segment instead of being read as "a".
        final String[] parts = raw.split(":", -1);
        // For REGION, "a:b:c" has 3 parts, which is more than 2, so it is malformed; when
        // wildcards are off, "*" in any segment is also malformed.
        final boolean malformed = parts.length > kind.segments() || Stream.of(parts)
            .anyMatch(p -> p.isEmpty() || (!wildcards && p.equals(CommandTarget.WILDCARD)));
        if (malformed) {
            throw CommandErrors.createWithContext(reader, start, sender, Message.INVALID_TARGET, raw);
        }

        final CommandTarget target = new CommandTarget(
            raw,
            parts[0],
            parts.length > 1 ? parts[1] : null,
            parts.length > 2 ? parts[2] : null
        );
        // A "*" mine skips the registry lookup and all further segment checks, so "*:anything" is
        // returned unvalidated.
        if (target.isGlobal()) {
            return target;
        }

        final Mine mine = registry.get(target.mine())
            .orElseThrow(() -> CommandErrors.createWithContext(reader, start, sender, Message.MINE_NOT_EXISTS));

        final boolean valid = switch (kind) {
            case MINE -> true;
            case REGION -> isNameOrAll(target.second(), mine.definition().regions().keySet());
            // The third segment is checked against regions used by the steps of the variants
            // matched by the second segment; a second segment of "*" takes the union of regions
            // over all variants.
            case STEP -> isNameOrAll(target.second(), mine.definition().variants().keySet())
                && isNameOrAll(target.third(), stepRegions(mine.definition(), target.second()));
        };
        if (!valid) {
            throw CommandErrors.createWithContext(reader, start, sender, Message.INVALID_TARGET, raw);
        }
        return target;
    }

    /** An omitted, wildcard or exact segment against the defined names. */
    private static boolean isNameOrAll(String segment, Collection<String> names) {
        // The comparison with defined names is exact and case-sensitive.
        return segment == null || segment.equals(CommandTarget.WILDCARD) || names.contains(segment);
    }

    /**
     * Collects the regions named by the steps of every variant that the given segment matches; a
     * null or "*" segment matches all variants. The TreeSet removes duplicates and sorts the
     * names.
     */
    private static Set<String> stepRegions(MineDefinition mine, String variant) {
        final Set<String> regions = new TreeSet<>();
        mine.variants().forEach((name, v) -> {
            if (CommandTarget.matches(variant, name)) {
                v.steps().stream().map(Step::region).forEach(regions::add);
            }
        });
        return regions;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        final CommandSender sender = CommandErrors.senderOf(context.getSource());
        // Kept in the user's casing, so the suggested prefix reproduces what was typed; only the
        // partial segment is lowercased for matching.
        final String input = builder.getRemaining();
        final String[] parts = input.split(":", -1);
        if (parts.length > kind.segments()) {
            return builder.buildFuture();
        }

        // Everything up to and including the last colon. For "mymine:re", the prefix is "mymine:"
        // and the partial is "re"; with no colon, lastIndexOf returns -1 and the prefix is empty.
        final String prefix = input.substring(0, input.lastIndexOf(':') + 1);
        final String partial = parts[parts.length - 1].toLowerCase(Locale.ROOT);
        // An empty partial also offers "*". As the first segment, "*" is offered only to senders
        // with catamines.admin, while deeper segments offer it to anyone when wildcards are
        // enabled.
        final boolean offerWildcard = wildcards
            && CommandTarget.WILDCARD.startsWith(partial)
            && (parts.length > 1 || sender.hasPermission(SubCommand.ADMIN_PERMISSION));

        final Set<String> candidates = new TreeSet<>();
        if (parts.length == 1) {
            // only mines the sender may use this command on
            registry.names().stream()
                .filter(name -> command.canUse(sender, name))
                .forEach(candidates::add);
        } else {
            // The first segment is matched exactly or by "*", which merges candidates from every
            // mine; canUse is not applied at this depth.
            for (Mine mine : registry.all()) {
                if (!CommandTarget.matches(parts[0], mine.name())) {
                    continue;
                }
                final MineDefinition definition = mine.definition();
                // REGION suggests region names for the second segment, while STEP suggests
                // variants at depth two and step regions at depth three.
                if (kind == Kind.REGION) {
                    candidates.addAll(definition.regions().keySet());
                } else if (parts.length == 2) {
                    candidates.addAll(definition.variants().keySet());
                } else {
                    candidates.addAll(stepRegions(definition, parts[1]));
                }
            }
        }

        if (offerWildcard) {
            builder.suggest(prefix + CommandTarget.WILDCARD);
        }
        for (String candidate : candidates) {
            // Candidates are matched without regard to case, although parse itself compares names
            // exactly.
            if (candidate.toLowerCase(Locale.ROOT).startsWith(partial)) {
                builder.suggest(prefix + candidate);
            }
        }
        return builder.buildFuture();
    }

    @Override
    public ArgumentType<PlayerProfileListResolver> getNativeType() {
        // This is only the type announced to the client; parsing and suggestions on the server go
        // through this class.
        return ArgumentTypes.playerProfiles();
    }

    @Override
    public Collection<String> getExamples() {
        return switch (kind) {
            case MINE -> List.of("mine", CommandTarget.WILDCARD);
            case REGION -> List.of("mine", "mine:region", "mine:*");
            case STEP -> List.of("mine", "mine:variant", "mine:variant:region", "mine:*:region");
        };
    }

    /** Reads up to the next space or the end of the input. */
    static String readToken(StringReader reader) {
        final int start = reader.getCursor();
        // Stops at the first space without consuming it. There is no quoting, so a target can
        // never contain a space, and a cursor already at a space or at the end yields an empty
        // string.
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }
}
