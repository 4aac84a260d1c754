// Stand-in: Paper's vanilla argument types: a player selector, player profiles and a block state.
package io.papermc.paper.command.brigadier.argument;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.argument.resolvers.PlayerProfileListResolver;
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

public final class ArgumentTypes {

    private ArgumentTypes() {}

    /** One player: a name, a uuid, or @s (the sender), @p (the nearest), @r (a random one); @a is refused. */
    public static ArgumentType<PlayerSelectorArgumentResolver> player() {
        return new ArgumentType<>() {
            @Override
            public PlayerSelectorArgumentResolver parse(StringReader reader) throws CommandSyntaxException {
                int start = reader.getCursor();
                String token = readToken(reader);
                if (token.isEmpty()) throw error(reader, start, "Expected a player name or selector");
                // A selector with options, such as @p[limit=1], counts as an unknown type here,
                // whereas vanilla reads the bracketed options.
                if (token.startsWith("@") && !List.of("@s", "@p", "@r", "@a").contains(token)) {
                    throw error(reader, start, "Unknown selector type '" + token + "'");
                }
                if (token.equals("@a")) {
                    throw error(reader, start, "Only one player is allowed, but the provided selector allows more than one");
                }
                return source -> {
                    List<Player> found = select(token, source.getSender());
                    if (found.isEmpty()) {
                        throw new SimpleCommandExceptionType(new LiteralMessage("No player was found")).create();
                    }
                    return found;
                };
            }

            @Override
            public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
                String partial = builder.getRemainingLowerCase();
                Stream.concat(Stream.of("@p", "@r", "@s"), Bukkit.getOnlinePlayers().stream().map(Player::getName))
                        .filter(text -> text.toLowerCase(Locale.ROOT).startsWith(partial))
                        .forEach(builder::suggest);
                return builder.buildFuture();
            }
        };
    }

    /** Players by name or selector, known whether online or not. */
    public static ArgumentType<PlayerProfileListResolver> playerProfiles() {
        // No suggestions are given here, as the ArgumentType default applies; vanilla offers
        // online player names.
        return new ArgumentType<>() {
            @Override
            public PlayerProfileListResolver parse(StringReader reader) throws CommandSyntaxException {
                int start = reader.getCursor();
                String token = readToken(reader);
                if (token.isEmpty()) throw error(reader, start, "Expected a player name or selector");
                return source -> {
                    // Any plain name resolves, with the offline-mode id, unlike vanilla, which
                    // fails on a name it has never seen; an unknown selector such as @x is taken
                    // as a name and only fails when resolved.
                    List<OfflinePlayer> found = token.startsWith("@")
                            ? new ArrayList<>(select(token, source.getSender()))
                            : List.of(Bukkit.getOfflinePlayer(token));
                    if (found.isEmpty()) {
                        throw new SimpleCommandExceptionType(new LiteralMessage("No player was found")).create();
                    }
                    return found;
                };
            }
        };
    }

    /** A block with optional states, such as "oak_log[axis=x]". */
    public static ArgumentType<BlockState> blockState() {
        return new ArgumentType<>() {
            @Override
            public BlockState parse(StringReader reader) throws CommandSyntaxException {
                int start = reader.getCursor();
                try {
                    return new BlockState(null, BlockData.parse(readToken(reader)));
                } catch (IllegalArgumentException e) {
                    throw error(reader, start, e.getMessage());
                }
            }

            @Override
            public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
                String partial = builder.getRemainingLowerCase();
                for (Material material : Material.values()) {
                    // Only bare block names are offered and matched, so minecraft:st gets nothing;
                    // vanilla offers namespaced ids and, after a block, its properties.
                    String name = material.getKey().getKey();
                    if (material.isBlock() && name.startsWith(partial)) builder.suggest(name);
                }
                return builder.buildFuture();
            }
        };
    }

    /** The online players a selector or name stands for, seen from sender. */
    private static List<Player> select(String token, org.bukkit.command.CommandSender sender) {
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        return switch (token) {
            case "@s" -> sender instanceof Player self ? List.of(self) : List.of();
            case "@a" -> online;
            case "@r" -> online.isEmpty() ? List.of() : List.of(online.get(ThreadLocalRandom.current().nextInt(online.size())));
            case "@p" -> {
                if (sender instanceof Player self) yield List.of(self);
                // The console has no position: the first player stands in for the nearest.
                yield online.isEmpty() ? List.of() : List.of(online.getFirst());
            }
            default -> {
                Player player = Bukkit.getPlayer(token);
                if (player == null) {
                    try {
                        player = Bukkit.getPlayer(java.util.UUID.fromString(token));
                    } catch (IllegalArgumentException notUuid) {
                        player = null;
                    }
                }
                yield player == null ? List.of() : List.of(player);
            }
        };
    }

    private static String readToken(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    private static CommandSyntaxException error(StringReader reader, int start, String message) {
        reader.setCursor(start);
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
    }
}
