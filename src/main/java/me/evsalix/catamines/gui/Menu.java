/*
 * Menu is the base for every inventory view: open creates an inventory held by this menu, and
 * refresh clears it, places the back and close buttons, calls draw, then frames the remaining
 * empty slots. Click handlers live in a slot map that refresh rebuilds, and click dispatches to
 * them after dropping double clicks and repeated shift-clicks within one tick. Mine edits go
 * through editMineChecked, which rejects results with new problems, and then editMine, which saves
 * through the registry, records one undo entry and redraws. Chat prompts go through ChatInput and
 * reopen the menu afterwards, and allowed gates commands, edits and prompts behind permission
 * nodes.
 */
package me.evsalix.catamines.gui;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.logging.Level;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.CommandErrors;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.utils.undo.UndoManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One menu view of the command GUI: an inventory holder that draws its slots, wires their clicks and
 * edits mines through the registry, recording each edit for undo.
 */
public abstract class Menu implements InventoryHolder {

    /** One click behavior; menus receive the exact click type so shift/middle choices are possible. */
    @FunctionalInterface
    public interface Click {
        /**
         * Receives the raw Bukkit click type, so one handler can branch on left, right, shift or
         * drop.
         */
        void run(ClickType type);
    }

    protected final CataMines plugin;
    protected final Player player;
    /**
     * Null marks a root menu: refresh adds no back button and backLater does nothing.
     */
    protected final @Nullable Menu parent;

    /**
     * Slot to handler; refresh clears it, so handlers from an earlier draw do not outlive their
     * items.
     */
    private final Map<Integer, Click> clicks = new HashMap<>();
    /** The tick of the last honored shift-click; further shift-clicks in the same tick are ignored. */
    private int lastShiftClickTick = -1;

    /**
     * Null until open runs; set and getInventory rely on open having been called first.
     */
    private @Nullable Inventory inventory;

    protected Menu(CataMines plugin, Player player, @Nullable Menu parent) {
        this.plugin = plugin;
        this.player = player;
        this.parent = parent;
    }

    protected abstract Component title();

    /** Fills the content area for the current state; the navigation slots are set by {@link #refresh}. */
    protected abstract void draw();

    /** Rows in the top inventory, including the navigation bar. */
    protected int rows() {
        // Six rows give 54 slots, with the bar starting at 45.
        return 6;
    }

    protected final int size() {
        return rows() * 9;
    }

    /** The first slot of the bottom row, the navigation bar. */
    protected final int bar() {
        return size() - 9;
    }

    /**
     * The first slot of the framing region: everything from here to the end gets filler panes after the
     * content draws. Defaults to the navigation row.
     */
    protected int fillerStart() {
        // Subclasses can return a lower slot so that part of the content area is framed with
        // filler as well.
        return bar();
    }

    /** Package access to {@link #live()}. */
    boolean isLive() {
        return live();
    }

    /** Whether this menu is live; false unless overridden. */
    protected boolean live() {
        return false;
    }

    /** Opens a fresh inventory and draws it. */
    public void open() {
        // The holder is this menu, so the top inventory's getHolder identifies it, as backLater
        // relies on.
        inventory = Bukkit.createInventory(this, size(), title());
        // Filled before it is shown, so the player never sees an empty inventory.
        refresh();
        player.openInventory(inventory);
    }

    /** Redraws the current inventory in place; does nothing before the first open. */
    public void refresh() {
        if (inventory == null) {
            return;
        }
        clicks.clear();
        inventory.clear();
        // Single-row menus get neither navigation buttons nor filler.
        if (rows() > 1) {
            if (parent != null) {
                set(bar(), Icons.item(Material.ARROW, Icons.BACK, player), it -> parent.open());
            }
            set(bar() + 4, Icons.item(Material.BARRIER, Icons.CLOSE, player), it -> player.closeInventory());
        }
        draw();
        if (rows() > 1) {
            // Frame the slots the content left empty, from fillerStart() to the end.
            ItemStack filler = Icons.filler();
            for (int slot = fillerStart(); slot < size(); slot++) {
                // Only slots still empty after draw are framed; content placed past fillerStart is
                // kept.
                if (inventory.getItem(slot) == null) {
                    inventory.setItem(slot, filler);
                }
            }
        }
    }

    /** Renders one slot and optionally wires its behavior. */
    protected void set(int slot, ItemStack item, @Nullable Click click) {
        // A null click also removes any handler left on that slot from earlier in the same draw.
        inventory.setItem(slot, item);
        if (click != null) {
            clicks.put(slot, click);
        } else {
            clicks.remove(slot);
        }
    }

    void click(int slot, ClickType type) {
        Click click = clicks.get(slot);
        // Slots without a handler and double clicks do nothing, not even the sound.
        if (click == null || type == ClickType.DOUBLE_CLICK) {
            return;
        }
        if (type == ClickType.SHIFT_LEFT || type == ClickType.SHIFT_RIGHT) {
            // For example, two shift-clicks in tick 100: the first runs and the second is dropped,
            // while one in tick 101 runs again; the starting value of -1 never blocks the first.
            int tick = Bukkit.getCurrentTick();
            if (tick == lastShiftClickTick) {
                return;
            }
            lastShiftClickTick = tick;
        }
        // The sound plays before the handler, so it is heard even if the handler opens another
        // menu.
        sound(Sound.UI_BUTTON_CLICK);
        click.run(type);
    }

    /**
     * A click on one of the player's own items while this menu is open; plays the click sound when the
     * menu handled it.
     */
    void clickOwnItem(ItemStack item, ClickType type) {
        // Air and double clicks return before ownItemClicked is asked, so subclasses never see
        // them.
        if (type == ClickType.DOUBLE_CLICK || item.getType().isAir()) {
            // Double clicks and empty slots are ignored.
            return;
        }
        if (ownItemClicked(item, type)) {
            sound(Sound.UI_BUTTON_CLICK);
        }
    }

    /**
     * Handles a click on one of the player's own items; true when the menu handled it. The default
     * handles none.
     */
    protected boolean ownItemClicked(ItemStack item, ClickType type) {
        return false;
    }

    protected void sound(Sound sound) {
        player.playSound(player.getLocation(), sound, 0.3f, 1.0f);
    }

    // Navigation -----------------------------------------------------------------------------------

    /** Waits a tick, then shows the parent if this menu is STILL the topmost one. */
    protected void backLater() {
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Only acts if this menu is still on top, so a player who closed it or moved to
            // another menu during the tick is not pulled back.
            if (parent != null && player.getOpenInventory().getTopInventory().getHolder() == this) {
                parent.open();
            }
        });
    }

    /** Waits a tick, then reopens this menu fresh if the player is still online. */
    protected void reopenLater() {
        Bukkit.getScheduler().runTask(plugin, () -> {
            // A player who left during the tick gets no inventory opened.
            if (player.isOnline()) {
                open();
            }
        });
    }

    // Command execution -----------------------------------------------------------------------------

    /**
     * Runs a {@code /catamines} command as the player after the permission check. Syntax errors are sent
     * through {@link CommandErrors}, other failures are logged. Returns whether the command ran.
     */
    protected boolean command(String permission, String mine, String args) {
        // A denial has already been reported to the player by allowed.
        if (!allowed(permission, mine)) {
            return false;
        }
        try {
            player.performCommand("catamines " + args);
            return true;
        } catch (RuntimeException e) {
            Throwable cause = e;
            // Walks the cause chain to any depth until a syntax exception or the end of the chain
            // is found.
            while (cause != null && !(cause instanceof CommandSyntaxException)) {
                cause = cause.getCause();
            }
            if (cause instanceof CommandSyntaxException syntax) {
                CommandErrors.send(player, syntax);
            } else {
                // Other failures are logged only; the player receives no message.
                plugin.getLogger().log(Level.SEVERE, "Menu command /catamines " + args + " failed", e);
            }
            return false;
        }
    }

    // Edit primitives -------------------------------------------------------------------------------

    /**
     * Applies one definition edit through the registry, records it in the player's undo history and
     * refreshes the view. A failed save is logged and reported to the player; an edit that changed
     * nothing records nothing. Returns whether the edit was applied.
     */
    protected boolean editMine(
            String mine,
            String permission,
            String what,
            UnaryOperator<MineDefinition> change) {
        if (!allowed(permission, mine)) {
            return false;
        }
        Mine found = plugin.getMineRegistry().get(mine).orElse(null);
        // A mine removed since the view was drawn makes the edit a silent no-op.
        if (found == null) {
            return false; // the mine vanished under the view
        }
        MineDefinition before = found.definition();
        MineDefinition after = change.apply(before);
        // An unchanged definition still triggers a redraw but nothing is saved or recorded.
        if (after.equals(before)) {
            refresh();
            return false;
        }
        try {
            // If the save throws, no undo entry is recorded and the view is not redrawn.
            plugin.getMineRegistry().update(found, after);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save mine " + mine, e);
            Message.SAVE_FAILED.send(player, mine);
            return false;
        }
        // One single-mine undo entry.
        UndoManager.record(player, Map.of(mine, before), "/cm gui: " + mine + " " + what);
        refresh();
        return true;
    }

    /**
     * Like {@link #editMine} but the result is checked first: an edit that adds problems beyond the
     * mine's current ones is refused with the list of new problems; problems the mine already has never
     * block an edit.
     */
    protected boolean editMineChecked(
            String mine,
            String permission,
            String what,
            UnaryOperator<MineDefinition> change) {
        if (!allowed(permission, mine)) {
            return false;
        }
        Mine found = plugin.getMineRegistry().get(mine).orElse(null);
        if (found == null) {
            return false;
        }
        MineDefinition before = found.definition();
        MineDefinition after = change.apply(before);
        List<String> problems = new ArrayList<>(plugin.getResetter().check(after));
        // Only new problems count; for example, if the mine has A and the result has A and B, just
        // B is reported and the edit is refused.
        problems.removeAll(plugin.getResetter().problems(found));
        if (!problems.isEmpty()) {
            Message.GUI_EDIT_INVALID.send(player);
            problems.forEach(problem -> Message.GUI_EDIT_PROBLEM.send(player, problem));
            sound(Sound.BLOCK_NOTE_BLOCK_BASS);
            refresh();
            return false;
        }
        // Reuses the checked result when editMine reads the same definition instance; if the
        // definition was replaced in between, the change is applied again to the new one without
        // re-checking.
        return editMine(mine, permission, what, asked -> asked == before ? after : change.apply(asked));
    }

    // Chat input ------------------------------------------------------------------------------------

    /** Asks for a chat answer; after the answer or a cancel this menu reopens. */
    protected void ask(Message prompt, Consumer<String> answer, Object... args) {
        // The menu reopens one tick after the answer has been handled, and also after a cancel.
        ChatInput.ask(plugin, player, prompt, line -> {
            answer.accept(line);
            reopenLater();
        }, this::reopenLater, args);
    }

    /** Like {@link #ask} but only a cancel reopens this menu; after an answer the caller decides. */
    protected void askThen(Message prompt, Consumer<String> answer, Object... args) {
        // After an answer nothing reopens, so the answer handler must open the next view itself.
        ChatInput.ask(plugin, player, prompt, answer, this::reopenLater, args);
    }

    // Permission gate ---------------------------------------------------------------------------------

    /**
     * Checks the permission node for an action ({@code catamines.<permission>} unless a full node is
     * given) or its per-mine node. A denial sends the no-permission message, plays a cue and returns false.
     */
    protected boolean allowed(String permission, String mine) {
        // A name without a dot gets the prefix, for example set becomes catamines.set with
        // per-mine node catamines.set.alpha for mine alpha; a dotted name such as other.node is
        // used unchanged.
        String node = permission.indexOf('.') >= 0 ? permission : "catamines." + permission;
        if (player.hasPermission(node) || player.hasPermission(node + "." + mine)) {
            return true;
        }
        Message.NO_PERMISSION.send(player);
        sound(Sound.BLOCK_NOTE_BLOCK_BASS);
        return false;
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
