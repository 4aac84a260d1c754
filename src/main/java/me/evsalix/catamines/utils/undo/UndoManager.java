/*
 * Keeps two in-memory stacks per command sender, one for undo and one for redo, of snapshots that
 * map mine names to their definitions before a change. record pushes onto the undo stack and
 * clears redo. undo and redo both run move, which pops the newest entry, snapshots the registry's
 * current definitions for the same names, writes the popped definitions back, and pushes that
 * snapshot onto the opposite stack. Players are keyed by UUID, and every other sender shares one
 * console key.
 */
package me.evsalix.catamines.utils.undo;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.runtime.MineRegistry;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Per-sender snapshots of changed mine definitions, used for undo and redo.
 * History is kept in memory only.
 */
public final class UndoManager {

    /**
     * Only record trims to this size: adding a 21st entry drops the oldest one from the front.
     */
    private static final int MAX_HISTORY = 20;
    /**
     * Shared key for any sender that is not a Player, so all non-player senders see one common
     * history.
     */
    private static final UUID CONSOLE = new UUID(0L, 0L);

    /**
     * A null value means the mine was absent when the snapshot was taken. The description travels
     * unchanged between the two stacks.
     */
    private record Entry(Map<String, @Nullable MineDefinition> before, String description) {
    }

    /**
     * Keyed by id(sender); the newest entry sits at the end of each deque.
     */
    private static final Map<UUID, Deque<Entry>> undo = new HashMap<>();
    private static final Map<UUID, Deque<Entry>> redo = new HashMap<>();

    private UndoManager() {
    }

    /**
     * Records pre-change definitions; a null value means the mine did not exist.
     * Empty maps are not recorded. Recording clears the sender's redo history.
     */
    public static void record(CommandSender sender, Map<String, @Nullable MineDefinition> before,
                              String description) {
        // With nothing to restore, no entry is added and the existing redo history survives.
        if (before.isEmpty()) return;
        var history = undo.computeIfAbsent(id(sender), key -> new ArrayDeque<>());
        // The map is copied, so later changes to the caller's map do not alter the stored
        // snapshot.
        history.addLast(new Entry(new LinkedHashMap<>(before), description));
        while (history.size() > MAX_HISTORY) history.removeFirst();
        // Redo entries were captured against a state that this new change replaces, so they are
        // discarded.
        redo.remove(id(sender));
    }

    @Nullable
    public static Result undo(CommandSender sender, MineRegistry registry) throws IOException {
        // Returns null when the sender has nothing to undo.
        return move(undo, redo, sender, registry);
    }

    @Nullable
    public static Result redo(CommandSender sender, MineRegistry registry) throws IOException {
        return move(redo, undo, sender, registry);
    }

    /** The number of mines restored and the entry's description for the reply. */
    public record Result(int restored, String description) {
    }

    @Nullable
    private static Result move(Map<UUID, Deque<Entry>> from, Map<UUID, Deque<Entry>> to,
                               CommandSender sender, MineRegistry registry) throws IOException {
        var history = from.get(id(sender));
        if (history == null || history.isEmpty()) return null;
        // The entry is popped before any registry call. If put or delete throws, it lands on
        // neither stack.
        var entry = history.removeLast();

        // Snapshot the current state first: this becomes the entry moving to the other stack.
        Map<String, @Nullable MineDefinition> current = new LinkedHashMap<>();
        for (String name : entry.before().keySet()) {
            // Captured before any writes. A mine missing now is stored as null, so moving the
            // entry back deletes it.
            current.put(name, registry.get(name).map(Mine::definition).orElse(null));
        }
        for (var restore : entry.before().entrySet()) {
            MineDefinition definition = restore.getValue();
            if (definition == null) {
                Optional<Mine> mine = registry.get(restore.getKey());
                // A null snapshot value deletes the mine if it exists now. If it is already gone,
                // nothing happens.
                if (mine.isPresent()) registry.delete(mine.get());
            } else {
                registry.put(definition);
            }
        }
        to.computeIfAbsent(id(sender), key -> new ArrayDeque<>())
                .addLast(new Entry(current, entry.description()));
        // Counts every name in the entry, including mines already absent. For example, {a: def, b:
        // null} with b missing gives 2.
        return new Result(entry.before().size(), entry.description());
    }

    private static UUID id(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : CONSOLE;
    }
}
