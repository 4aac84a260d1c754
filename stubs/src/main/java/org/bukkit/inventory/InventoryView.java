// Stand-in: what a player sees while an inventory is open: it on top, their own below.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public record InventoryView(Inventory getTopInventory, Player getPlayer) {

    public Inventory getBottomInventory() {
        return getPlayer.getInventory();
    }
}
