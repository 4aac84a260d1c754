/*
 * Shows every mine file in the registry as a paged menu that redraws while open. Each name becomes
 * an icon in one of three forms. A barrier means no loaded mine exists for the name. Red glass
 * with a problem count means the resetter reports problems. Otherwise it shows the mine's icon
 * with its remaining percent and next reset. Clicking a loaded mine opens its own menu, with this
 * list as the parent to return to. Broken entries get no click action.
 */
package me.evsalix.catamines.gui;

import java.util.List;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.runtime.Mine;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * The mine overview: all defined mines with their state, live.
 * Broken mines (their file can not be loaded) are listed too, but can not
 * be entered.
 */
public final class MineListMenu extends PagedMenu<String> {

    public MineListMenu(CataMines plugin, Player player) {
        // No parent menu is passed.
        super(plugin, player, null);
    }

    @Override
    protected Component title() {
        return Message.GUI_TITLE_LIST.component(player);
    }

    @Override
    protected boolean live() {
        return true;
    }

    @Override
    protected List<String> entries() {
        // Names come from the files, not from the loaded mines, so mines that failed to load still
        // get an entry.
        return plugin.getMineRegistry().fileNames();
    }

    @Override
    protected ItemStack icon(String name) {
        // A name with no loaded mine is the broken case.
        Mine mine = plugin.getMineRegistry().get(name).orElse(null);
        if (mine == null) {
            return Icons.item(Material.BARRIER, Icons.LIST_MINE_BROKEN, player, name);
        }

        List<String> problems = plugin.getResetter().problems(mine);
        if (!problems.isEmpty()) {
            return Icons.item(Material.RED_STAINED_GLASS, Icons.LIST_MINE_SUSPENDED,
                    player, name, MineMenus.displayName(mine, player), problems.size());
        }

        return Icons.item(MineMenus.icon(mine.definition()), Icons.LIST_MINE,
                player, name, MineMenus.displayName(mine, player),
                Math.round(mine.state().remainingPercent()), MineMenus.nextReset(plugin, mine));
    }

    @Override
    protected @Nullable Click click(String name) {
        if (plugin.getMineRegistry().get(name).isEmpty()) {
            // A null action leaves the broken entry without a click action.
            return null;
        }
        return type -> new MineMenu(plugin, player, this, name).open();
    }
}
