/*
 * Draws the overview of one mine, looked up again by name on every draw so it always shows the
 * registry's current state. If the name is gone, it schedules a switch to the mine list. Each
 * button opens a submenu, passing this menu as parent and the current name. Edits go through
 * allowed(...) and command(...) with mine command strings. The name field changes after a
 * successful rename, so later draws and clicks target the new name. Placing an item from the
 * player's inventory saves it as the mine icon.
 */
package me.evsalix.catamines.gui;

import java.util.List;
import java.util.Optional;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.items.ItemLibrary;
import me.evsalix.catamines.lang.Lang;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.MineSettings;
import me.evsalix.catamines.model.ResetConditions;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.runtime.Mine;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * The overview of one mine. Most edits go through the mine commands, so
 * they honor the same permissions as the commands.
 */
public final class MineMenu extends Menu {

    /**
     * Not final: a successful rename replaces it, and every lookup, command and submenu below
     * reads it at click time.
     */
    private String name;

    public MineMenu(CataMines plugin, Player player, @Nullable Menu parent, String name) {
        super(plugin, player, parent);
        this.name = name;
    }

    @Override
    protected Component title() {
        return Message.GUI_TITLE_MINE.component(player, name);
    }

    @Override
    protected boolean live() {
        return true;
    }

    @Override
    protected void draw() {
        Optional<Mine> found = plugin.getMineRegistry().get(name);
        if (found.isEmpty()) {
            // The open is deferred to a later tick through the scheduler, so the list menu is not
            // opened from inside this draw.
            Bukkit.getScheduler().runTask(plugin, () -> new MineListMenu(plugin, player).open());
            return;
        }

        Mine mine = found.get();
        MineDefinition own = mine.definition();
        // The settings button shows the settings the resetter reports as effective. The other
        // buttons show the mine's own definition.
        MineSettings effective = plugin.getResetter().effective(mine).settings();

        // Sums the block entries of every Blocks step in every variant, while Pattern and
        // Schematic steps add nothing. Example: steps with 3 and 2 block entries plus one pattern
        // step give 5.
        int blocks = own.variants().values().stream()
                .flatMap(v -> v.steps().stream())
                .mapToInt(s -> s.content() instanceof Step.Blocks b ? b.entries().size() : 0)
                .sum();

        // variants
        set(10, Icons.item(MineMenus.icon(own), Icons.MINE_COMPOSITION, player,
                blocks, own.variants().size()),
                type -> new VariantListMenu(plugin, player, this, name).open());

        // regions
        set(12, Icons.item(Material.MAP, Icons.MINE_REGIONS, player, own.regions().size()),
                type -> new RegionsMenu(plugin, player, this, name).open());

        // reset conditions
        ResetConditions reset = own.reset();
        set(14, Icons.item(Material.CLOCK, Icons.MINE_RESET_CONDITIONS, player,
                ResetConditionsMenu.timer(player, reset), ResetConditionsMenu.remaining(player, reset)),
                type -> new ResetConditionsMenu(plugin, player, this, name).open());

        // settings
        set(16, Icons.item(Material.TORCH, Icons.MINE_SETTINGS, player,
                onOff(effective.warnings()), onOff(effective.resetMessage()),
                MineSettingsMenu.countdown(player, effective.countdown())),
                type -> new MineSettingsMenu(plugin, player, this, name).open());

        // reactions
        set(bar() + 2, Icons.item(Material.WRITABLE_BOOK, Icons.MINE_RULES,
                        player, MineMenus.ruleCount(own.triggers())),
                type -> new TriggersMenu(plugin, player, this, name,
                        RuleScope.mine(), Component.text(name)).open());

        // rename (right click) and display name (other clicks), both through the mine command
        set(bar() - 1, Icons.item(Material.NAME_TAG, Icons.MINE_NAME, player,
                MineMenus.displayName(mine, player), name), type -> {
            // A right click renames the mine; any other click sets its display name.
            if (type.isRightClick()) {
                if (allowed("rename", name)) {
                    ask(Message.GUI_PROMPT_RENAME, answer -> {
                        // The field is switched only when the command reports success and the
                        // answer now resolves in the registry. A rejected or failed rename keeps
                        // the old name.
                        if (command("rename", name, "rename " + name + " " + answer)
                                && plugin.getMineRegistry().get(answer).isPresent()) {
                            // Every later draw, title and command of this menu now uses the new
                            // name.
                            name = answer;
                        }
                    });
                }
            } else if (allowed("displayname", name)) {
                ask(Message.GUI_PROMPT_DISPLAY_NAME,
                        answer -> command("displayname", name, "displayname " + name + " " + answer));
            }
        });

        // icon: right click clears it
        set(bar() + 7, Icons.item(MineMenus.icon(own), Icons.MINE_ICON, player,
                own.icon() != null ? Message.GUI_ICON_OWN.component(player) : Message.GUI_ICON_AUTO.component(player)),
                type -> {
                    // Clearing is only offered when an icon is configured; a right click on an
                    // automatic icon does nothing.
                    if (type.isRightClick() && own.icon() != null) {
                        // Passes the command words and a definition change that drops the
                        // configured icon.
                        editMine(name, "settings", "icon default", d -> d.withIcon(null));
                    }
                });

        // manual actions
        set(29, Icons.item(Material.REDSTONE, Icons.MINE_RESET, player), type -> {
            // The refresh runs 5 ticks later, so the redraw comes after the reset command has had
            // a moment to change the mine's state.
            if (command("reset", name, "reset " + name)) {
                Bukkit.getScheduler().runTaskLater(plugin, this::refresh, 5L);
            }
        });
        set(31, Icons.item(Material.ENDER_PEARL, Icons.MINE_TELEPORT, player), type -> {
            if (!allowed("teleport", name)) return;
            // The inventory is closed before the teleport command runs, even if the command then
            // fails.
            player.closeInventory();
            // The sound only plays when the command reports success.
            if (command("teleport", name, "teleport " + name)) sound(Sound.ITEM_CHORUS_FRUIT_TELEPORT);
        });
        set(33, Icons.item(Material.REDSTONE_BLOCK, Icons.MINE_DELETE, player, name),
                type -> {
                    if (!allowed("delete", name)) return;
                    // The delete runs only after confirmation. The registry is checked afterwards,
                    // so a failed delete reopens this menu instead of the list.
                    new ConfirmMenu(plugin, player, this, Icons.CONFIRM_DELETE, name, () -> {
                        command("delete", name, "delete " + name);
                        if (plugin.getMineRegistry().get(name).isEmpty()) {
                            new MineListMenu(plugin, player).open();
                        } else {
                            open();
                        }
                    }).open();
                });

        // status (not a button)
        List<String> problems = plugin.getResetter().problems(mine);
        // A value of 0 stands for a mine that has never been reset.
        long last = mine.state().lastReset();
        // Elapsed milliseconds become whole seconds for the short time format, e.g. 90,500 ms
        // since the last reset gives 90.
        Component lastText = last == 0 ? Message.INFO_TIME_NEVER.component(player)
                : Message.INFO_TIME_AGO.component(player, Lang.get().time(
                        (System.currentTimeMillis() - last) / 1000, "short", player));

        set(bar() + 8, problems.isEmpty()
                        ? Icons.item(Material.LIME_DYE, Icons.MINE_RUNNING, player,
                        mine.state().remainingBlocks(), mine.state().totalBlocks(),
                        Math.round(mine.state().remainingPercent()),
                        MineMenus.nextReset(plugin, mine), lastText)
                        : Icons.item(Material.GRAY_DYE, Icons.MINE_SUSPENDED, player,
                        problems.size(), name),
                null);
    }

    @Override
    protected boolean ownItemClicked(ItemStack item, ClickType type) {
        // The clicked item is stored as its give syntax string, and the same string goes into both
        // the command and the definition change.
        String icon = ItemLibrary.toGiveSyntax(item);
        return editMine(name, "settings", "icon " + icon, d -> d.withIcon(icon));
    }

    private Component onOff(@Nullable Boolean value) {
        // A null setting is passed on, and MineSettings.on decides whether it counts as on.
        return (MineSettings.on(value) ? Message.GUI_ON : Message.GUI_OFF).component(player);
    }
}
