/*
 * Holds the plain-text values that mine rules set, in four nested maps: global, per mine, per
 * player, and per mine and player. Callers address a value with a Ref parsed from text such as
 * "mine.player.kills". get and set both go through values(), which finds the right inner map and
 * creates missing levels only when a value is being written. Removals prune inner maps left empty,
 * and mutations that alter something raise the changed flag. saveIfChanged serializes through
 * write() into sorted YAML, while load clears every map and rebuilds them through read(). All
 * public methods synchronize on the instance.
 */
package me.evsalix.catamines.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The rule-managed variable store. Four scopes of plain text values, kept in memory and persisted
 * to one YAML file.
 */
public final class Variables {

    /**
     * Each constant's prefix is the text written before the variable name. perPlayer and perMine
     * tell values() which of mine and player must be present.
     */
    public enum Scope {
        GLOBAL("global"),
        MINE("mine"),
        PLAYER("player"),
        MINE_PLAYER("mine.player");

        /**
         * MINE_PLAYER's prefix itself contains a dot, which is why parse must test it before MINE.
         */
        public final String prefix;

        Scope(final String prefix) {
            this.prefix = prefix;
        }

        /** Whether the scope keeps a value per player (so {@code set} needs the acting player). */
        public boolean perPlayer() {
            return this == PLAYER || this == MINE_PLAYER;
        }

        /** Whether the scope is restricted to one mine. */
        public boolean perMine() {
            return this == MINE || this == MINE_PLAYER;
        }
    }

    /** A scope plus a normalized variable name; the store's key. */
    public record Ref(Scope scope, String name) {

        @Override
        public String toString() {
            return scope.prefix + "." + name;
        }
    }

    /**
     * Only lower-case characters are listed because parse lowercases first. The + requires at
     * least one character, so "global." with nothing after it is refused.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_-]+");

    /** Parses {@code mine.foo} and friends; {@code foo} alone is refused. */
    public static Ref parse(final String written) {
        // Trimming and lowercasing mean " Global.Score " parses to GLOBAL with the name "score".
        final String s = written.trim().toLowerCase(Locale.ROOT);
        // MINE_PLAYER comes first because "mine.player.kills" also starts with "mine.". Tried as
        // MINE, its name would be "player.kills", and the dot would make NAME reject it.
        for (final Scope scope : new Scope[] { Scope.MINE_PLAYER, Scope.GLOBAL, Scope.MINE, Scope.PLAYER }) {
            if (s.startsWith(scope.prefix + ".")) {
                // For "mine.player.kills" the prefix has 11 characters, so the substring starts at
                // 12 and yields "kills".
                final String name = s.substring(scope.prefix.length() + 1);
                if (!NAME.matcher(name).matches()) {
                    throw new IllegalArgumentException("'" + written + "': variable names may only use a-z, 0-9, _ and -");
                }
                return new Ref(scope, name);
            }
        }
        throw new IllegalArgumentException(
                "'" + written + "' needs a scope: global.<name>, mine.<name>, player.<name> or mine.player.<name>");
    }

    private final Path file;
    /**
     * The global values, keyed by variable name.
     */
    private final Map<String, String> global = new HashMap<>();
    /**
     * Mine name to that mine's variables.
     */
    private final Map<String, Map<String, String>> mines = new HashMap<>();
    private final Map<UUID, Map<String, String>> players = new HashMap<>();
    /**
     * Mine name, then player UUID, then that player's variables within the mine.
     */
    private final Map<String, Map<UUID, Map<String, String>>> minePlayers = new HashMap<>();
    /**
     * Dirty flag raised by mutations that alter the maps. load clears it, and saveIfChanged clears
     * it once it has serialized.
     */
    private boolean changed;

    public Variables(final Path file) {
        this.file = file;
    }

    /**
     * The referenced value, or {@code null} when it was never written or the pair doesn't address
     * a slot (a per-mine scope read without a mine).
     */
    public synchronized @Nullable String get(final Ref ref, final @Nullable String mine, final @Nullable UUID player) {
        // create is false, so a read never adds empty inner maps.
        final Map<String, String> values = values(ref.scope(), mine, player, false);
        return values == null ? null : values.get(ref.name());
    }

    /** Sets a value; a {@code null} value removes the entry. */
    public synchronized void set(
            final Ref ref, final @Nullable String mine, final @Nullable UUID player, final @Nullable String value) {
        // Levels are created only for a non-null value, so removing something absent never
        // allocates empty slots.
        final Map<String, String> values = values(ref.scope(), mine, player, value != null);
        // values() returns null when the scope needs a mine or player that wasn't given, or when a
        // removal targets a slot that doesn't exist. The call then does nothing.
        if (values == null) return;
        final String old = value == null ? values.remove(ref.name()) : values.put(ref.name(), value);
        // Writing the same value again, or removing a name that isn't there, leaves changed
        // untouched.
        if (!Objects.equals(old, value)) {
            changed = true;
            // Pruning happens only after a removal, since only a removal can leave an inner map
            // empty.
            if (value == null) cleanUp(ref.scope(), mine, player);
        }
    }

    /** Removes a variable from every player's slot in the scope. */
    public synchronized void clearAllPlayers(final Ref ref, final @Nullable String mine) {
        // PLAYER ignores the mine. Any other scope reads the mine's per-player table, so a null
        // mine ends the call.
        final Map<UUID, Map<String, String>> byPlayer = ref.scope() == Scope.PLAYER ? players
                : mine == null ? null : minePlayers.get(mine);
        if (byPlayer == null) return;
        for (final Map<String, String> values : byPlayer.values()) {
            changed |= values.remove(ref.name()) != null;
        }
        // Drops players whose last variable was just removed.
        byPlayer.values().removeIf(Map::isEmpty);
        // Only a mine-player table can be removed here; the players field itself stays.
        if (byPlayer.isEmpty() && ref.scope() == Scope.MINE_PLAYER) minePlayers.remove(mine);
    }

    /**
     * Moves both the mine-level and the mine-player tables to the new key, replacing any entries
     * already under that key. changed is raised only if something moved.
     */
    public synchronized void renameMine(final String from, final String to) {
        final Map<String, String> values = mines.remove(from);
        if (values != null) mines.put(to, values);
        final Map<UUID, Map<String, String>> byPlayer = minePlayers.remove(from);
        if (byPlayer != null) minePlayers.put(to, byPlayer);
        changed |= values != null || byPlayer != null;
    }

    public synchronized void deleteMine(final String mine) {
        // The non-short-circuit | makes both removals run even when the first one finds something.
        changed |= mines.remove(mine) != null | minePlayers.remove(mine) != null;
    }

    /**
     * Returns the inner map that holds a scope's values. Missing levels are created when create is
     * true; otherwise the method returns null.
     */
    private @Nullable Map<String, String> values(
            final Scope scope, final @Nullable String mine, final @Nullable UUID player, final boolean create) {
        // && binds tighter than ||, so this reads (perMine and no mine) or (perPlayer and no
        // player). For example, MINE_PLAYER with a mine but no player returns null.
        if (scope.perMine() && mine == null || scope.perPlayer() && player == null) return null;
        return switch (scope) {
            case GLOBAL -> global;
            case MINE -> create ? mines.computeIfAbsent(mine, k -> new HashMap<>()) : mines.get(mine);
            case PLAYER -> create ? players.computeIfAbsent(player, k -> new HashMap<>()) : players.get(player);
            case MINE_PLAYER -> {
                final Map<UUID, Map<String, String>> byPlayer = create
                        ? minePlayers.computeIfAbsent(mine, k -> new HashMap<>())
                        : minePlayers.get(mine);
                // On reads, a missing mine table yields null rather than a lookup on null.
                yield byPlayer == null
                        ? null
                        : create ? byPlayer.computeIfAbsent(player, k -> new HashMap<>()) : byPlayer.get(player);
            }
        };
    }

    /**
     * Removes inner maps left empty by a removal. MINE and PLAYER sweep every entry, not only the
     * one touched. GLOBAL needs nothing, because its map is a field and is never removed.
     */
    private void cleanUp(final Scope scope, final @Nullable String mine, final @Nullable UUID player) {
        switch (scope) {
            case MINE -> mines.values().removeIf(Map::isEmpty);
            case PLAYER -> players.values().removeIf(Map::isEmpty);
            case MINE_PLAYER -> {
                final Map<UUID, Map<String, String>> byPlayer = minePlayers.get(mine);
                if (byPlayer != null) {
                    byPlayer.values().removeIf(Map::isEmpty);
                    if (byPlayer.isEmpty()) minePlayers.remove(mine);
                }
            }
            default -> {}
        }
    }

    /** Loads the store from disk; a missing file is an empty store. */
    public synchronized void load() throws IOException {
        // Clearing first means a missing file, or one that fails to parse, leaves an empty store
        // rather than stale values.
        global.clear();
        mines.clear();
        players.clear();
        minePlayers.clear();
        changed = false;
        if (!Files.exists(file)) return;
        read(Files.readString(file, StandardCharsets.UTF_8));
    }

    /** Writes the store to disk, only when something changed. */
    public synchronized void saveIfChanged() throws IOException {
        final String yaml;
        synchronized (this) {
            if (!changed) return;
            yaml = write();
        }
        // Parent directories are created first, so the first save works even when the folder
        // doesn't exist yet.
        Files.createDirectories(file.getParent());
        // The text goes to a sibling ".tmp" file, which ATOMIC_MOVE then swaps over the store, so
        // the store file is never left half written.
        final Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, yaml, StandardCharsets.UTF_8);
        Files.move(
                tmp,
                file,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        // Only a finished write clears the flag, so after a failed one the next save tries again.
        changed = false;
    }

    /**
     * Builds nested maps that mirror the layout shown below. Copying into TreeMaps gives sorted
     * keys, so output is stable between saves.
     */
    @SuppressWarnings("unchecked")
    synchronized String write() {
        // show:
        //   global:
        //     score: 4
        //   mines:
        //     quarry:
        //       variables:
        //         stage: boss
        //       players:
        //         2f0e…-uuid:
        //           claims: 3
        //   players:
        //     2f0e…-uuid:
        //       coins: 12
        final Map<String, Object> root = new LinkedHashMap<>();
        // Empty sections are left out entirely rather than written as empty maps.
        if (!global.isEmpty()) root.put("global", new TreeMap<>(global));
        final Map<String, Object> mineSection = new TreeMap<>();
        // computeIfAbsent shares one LinkedHashMap per mine between the two loops. A mine with
        // both kinds of value therefore gets "variables" followed by "players".
        for (final Map.Entry<String, Map<String, String>> e : mines.entrySet()) {
            ((Map<String, Object>) mineSection
                    .computeIfAbsent(e.getKey(), k -> new LinkedHashMap<String, Object>()))
                    .put("variables", new TreeMap<>(e.getValue()));
        }
        for (final Map.Entry<String, Map<UUID, Map<String, String>>> e : minePlayers.entrySet()) {
            ((Map<String, Object>) mineSection
                    .computeIfAbsent(e.getKey(), k -> new LinkedHashMap<String, Object>()))
                    .put("players", byPlayer(e.getValue()));
        }
        if (!mineSection.isEmpty()) root.put("mines", mineSection);
        if (!players.isEmpty()) root.put("players", byPlayer(players));
        final DumperOptions options = new DumperOptions();
        // Block style gives the indented layout shown above instead of inline braces.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // The header line is a YAML comment, so read() ignores it.
        return "# Variables set by mine rules. Managed by the plugin.\n" + new Yaml(options).dump(root);
    }

    /**
     * Turns UUID keys into their string form, with players and their variables sorted.
     */
    private static Map<String, Object> byPlayer(final Map<UUID, Map<String, String>> values) {
        final Map<String, Object> out = new TreeMap<>();
        values.forEach(
                (uuid, map) -> out.put(uuid.toString(), new TreeMap<String, Object>(map)));
        return out;
    }

    /**
     * Fills the maps in place. load has already cleared them, so the contents come only from this
     * text.
     */
    synchronized void read(final String yaml) {
        final Object root;
        try {
            // SafeConstructor limits the result to standard YAML types such as maps, lists and
            // scalars.
            root = new Yaml(new SafeConstructor(new LoaderOptions()))
                    .load(yaml);
        } catch (final RuntimeException e) {
            // Any parse failure leaves the store empty rather than failing the load.
            return; // a corrupt store loads as empty
        }
        // A root that isn't a map, such as an empty document that loads as null, is ignored.
        if (!(root instanceof Map<?, ?> map)) return;
        readValues(map.get("global"), global);
        if (map.get("mines") instanceof Map<?, ?> mineSection) {
            mineSection.forEach((mine, section) -> {
                if (!(section instanceof Map<?, ?> s)) return;
                final Map<String, String> values = new HashMap<>();
                readValues(s.get("variables"), values);
                // Mine keys go through String.valueOf so numeric keys become text. Empty sections
                // are skipped, matching what write() omits.
                if (!values.isEmpty()) mines.put(String.valueOf(mine), values);
                final Map<UUID, Map<String, String>> byPlayer = new HashMap<>();
                readPlayers(s.get("players"), byPlayer);
                if (!byPlayer.isEmpty()) minePlayers.put(String.valueOf(mine), byPlayer);
            });
        }
        readPlayers(map.get("players"), players);
    }

    private static void readPlayers(final @Nullable Object section, final Map<UUID, Map<String, String>> into) {
        if (!(section instanceof Map<?, ?> map)) return;
        map.forEach((key, value) -> {
            try {
                final Map<String, String> values = new HashMap<>();
                readValues(value, values);
                // UUID.fromString throws IllegalArgumentException on a malformed key. Only that
                // entry is skipped, and the loop continues with the rest.
                if (!values.isEmpty()) into.put(UUID.fromString(String.valueOf(key)), values);
            } catch (final IllegalArgumentException ignored) {
                // a hand-edited key that isn't a uuid
            }
        });
    }

    private static void readValues(final @Nullable Object section, final Map<String, String> into) {
        if (!(section instanceof Map<?, ?> map)) return;
        map.forEach((key, value) -> {
            // Null values are dropped. Other scalars become text, so a YAML number 4 loads as "4".
            // Keys are not checked against NAME.
            if (value != null) into.put(String.valueOf(key), String.valueOf(value));
        });
    }
}
