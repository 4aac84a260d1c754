/*
 * Pages through the region names of one mine so the player can pick one. Each draw reads the mine
 * fresh from the registry through regions(). A click of any type passes the entry's name to the
 * onPick callback supplied by the opener. This menu does not close or navigate by itself.
 */
package me.evsalix.catamines.gui;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.RegionDefinition;
import me.evsalix.catamines.runtime.Mine;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Region picker showing only the given mine's named regions. Calls back with the chosen name.
 */
public final class RegionPickMenu extends PagedMenu<String> {

    private final String mine;
    /**
     * Receives the chosen region name. What happens next is up to the caller.
     */
    private final Consumer<String> onPick;

    public RegionPickMenu(CataMines plugin, Player player, Menu parent, String mine, Consumer<String> onPick) {
        super(plugin, player, parent);
        this.mine = mine;
        this.onPick = onPick;
    }

    @Override
    protected Component title() {
        return Message.GUI_TITLE_REGIONS.component(player, mine);
    }

    private Map<String, RegionDefinition> regions() {
        // A mine that is missing from the registry gives an empty map, so the menu shows an empty
        // page instead of failing.
        return plugin.getMineRegistry().get(mine).map(Mine::definition)
                .map(MineDefinition::regions).orElse(Map.of());
    }

    @Override
    protected List<String> entries() {
        // The copy fixes the order for this draw to the map's key iteration order.
        return List.copyOf(regions().keySet());
    }

    @Override
    protected ItemStack icon(String name) {
        // The map is read again per icon. A region removed since entries() gives null, and its
        // type and world show "?".
        RegionDefinition region = regions().get(name);
        Material material = (region instanceof RegionDefinition.Schematic)
                ? Material.STRUCTURE_BLOCK : Material.MAP;
        return Icons.item(material, Icons.REGION, player, name,
                region == null ? "?" : region.type(), region == null ? "?" : region.world());
    }

    @Override
    @Nullable
    protected Click click(String name) {
        // Every click type, including drops, picks the region.
        return type -> onPick.accept(name);
    }
}
