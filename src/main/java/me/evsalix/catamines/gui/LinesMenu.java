/*
 * LinesMenu edits one list of strings inside a mine definition, reached through the get and set
 * functions the caller supplies. Entries are just indices, and every render and click re-reads the
 * list from the registry through lines(), so nothing is cached between clicks. A left or right
 * click prompts for a replacement, shift-clicks move a line, a drop removes it unless the list is
 * at the kind's minimum, and the emerald button in the bar adds one. Each of these routes through
 * change, which edits a copy, drops blank lines and submits the result through editMineChecked
 * only when it differs.
 */
package me.evsalix.catamines.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.runtime.Mine;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * The shared editor for a plain list of text lines. Each change runs on a copy of the list and goes
 * through {@link #editMineChecked}, so each line change below is a one-liner on the list.
 */
public final class LinesMenu extends PagedMenu<Integer> {

    /**
     * What the editor shows and how it talks: a title, the add button, the prompt, the minimum line count
     * with its message, and the permission.
     */
    public record Kind(
            Component title,
            Icons.Icon add,
            Message prompt,
            int min,
            @Nullable Message tooFew,
            String permission) {}

    /**
     * A registry name, looked up again on every read rather than held as a Mine.
     */
    private final String mine;
    private final Kind kind;
    /**
     * Prefix of the undo description; change appends the action, for example add or remove 2.
     */
    private final String what;
    /**
     * May return null, which the menu treats as the list being absent.
     */
    private final Function<MineDefinition, @Nullable List<String>> get;
    /**
     * Returns a new definition carrying the given list; change calls it only when the list
     * actually changed.
     */
    private final BiFunction<MineDefinition, List<String>, MineDefinition> set;

    public LinesMenu(
            CataMines plugin,
            Player player,
            Menu parent,
            String mine,
            Kind kind,
            String what,
            Function<MineDefinition, @Nullable List<String>> get,
            BiFunction<MineDefinition, List<String>, MineDefinition> set) {
        super(plugin, player, parent);
        this.mine = mine;
        this.kind = kind;
        this.what = what;
        this.get = get;
        this.set = set;
    }

    @Override
    protected Component title() {
        return kind.title();
    }

    private @Nullable List<String> lines() {
        // Null when the mine is no longer registered or get returns null for its definition.
        return plugin.getMineRegistry()
                .get(mine)
                .map(Mine::definition)
                .map(get)
                .orElse(null);
    }

    @Override
    protected List<Integer> entries() {
        List<String> lines = lines();
        // One entry per line index, for example three lines give 0, 1 and 2.
        return lines == null ? List.of() : IntStream.range(0, lines.size()).boxed().toList();
    }

    @Override
    protected void draw() {
        // A missing list sends the player back to the parent on the next tick instead of drawing
        // anything.
        if (lines() == null) {
            // the list's gone
            Bukkit.getScheduler().runTask(plugin, () -> parent.open());
            return;
        }
        super.draw();
        set(bar() + 8, Icons.item(Material.EMERALD, kind.add(), player), it -> {
            if (allowed(kind.permission(), mine)) {
                ask(kind.prompt(), line -> change("add", list -> list.add(line.trim())));
            }
        });
    }

    @Override
    protected ItemStack icon(Integer index) {
        return Icons.item(Material.PAPER, Icons.LINE, player, index + 1, lines().get(index));
    }

    @Override
    protected @Nullable Click click(Integer index) {
        // The closure keeps the index it was drawn with and looks the line up only when the click
        // happens.
        return it -> {
            List<String> lines = lines();
            if (lines == null || index >= lines.size()) {
                return; // the list shrank under us
            }
            String line = lines.get(index);
            switch (it) {
                case LEFT, RIGHT -> {
                    if (!allowed(kind.permission(), mine)) {
                        return;
                    }
                    // Prompt first, then the current value as one click-to-fill chat line for copy-edit.
                    ask(
                            kind.prompt(),
                            to -> change("change " + (index + 1), list -> {
                                if (index < list.size()) {
                                    list.set(index, to.trim());
                                }
                            }));
                    // suggestCommand places the old text in the player's chat box when the line is
                    // clicked, so it can be edited rather than retyped.
                    Message.GUI_LINE_CURRENT.send(player, Component.text(line).clickEvent(ClickEvent.suggestCommand(line)));
                }
                case SHIFT_LEFT -> move(index, -1);
                case SHIFT_RIGHT -> move(index, 1);
                case DROP, CONTROL_DROP -> {
                    // The minimum is checked against the list as read at click time; with a
                    // minimum of 1 and one line, the tooFew message is sent, if any, and nothing
                    // is removed.
                    if (lines.size() <= kind.min()) {
                        if (kind.tooFew() != null) {
                            kind.tooFew().send(player);
                        }
                        return;
                    }
                    change("remove " + (index + 1), list -> {
                        if (index < list.size()) {
                            // intValue selects remove(int) by position; passing the boxed Integer
                            // would call remove(Object) and look for an Integer in a list of
                            // strings.
                            list.remove(index.intValue());
                        }
                    });
                }
                default -> {}
            }
        };
    }

    /**
     * Moves a line one step, for example index 2 by -1 removes the third line and reinserts it at
     * index 1; moving the first line up gives to = -1 and does nothing.
     */
    private void move(int index, int by) {
        change("move " + (index + 1), list -> {
            int to = index + by;
            // Re-checked against the current list, which may have changed since render.
            if (index < list.size() && to >= 0 && to < list.size()) {
                // After the removal the list is one shorter, but to is still at most the new size,
                // so the insert position stays valid.
                list.add(to, list.remove(index));
            }
        });
    }

    /**
     * Applies one edit to a copy of the list, dropping blank lines. A removal under the {@code set}
     * permission is checked as {@code unset}; every other change keeps the kind's permission.
     */
    private void change(String action, Consumer<List<String>> edit) {
        // With kind permission set and action remove 2 the check uses unset; every other
        // combination uses the kind's permission unchanged.
        editMineChecked(
                mine,
                kind.permission().equals("set") && action.startsWith("remove") ? "unset" : kind.permission(),
                what + " " + action,
                d -> {
            List<String> current = get.apply(d);
            // A list that has disappeared returns the definition itself, so editMine sees no
            // change and records nothing.
            if (current == null) {
                return d;
            }
            List<String> copy = new ArrayList<>(current);
            edit.accept(copy);
            // Blank removal covers the whole copy, so any edit also drops blank lines that were
            // already stored.
            copy.removeIf(String::isBlank);
            // Returning d on an equal list lets editMine skip saving and undo; List.copyOf stores
            // an immutable list.
            return copy.equals(current) ? d : set.apply(d, List.copyOf(copy));
        });
    }
}
