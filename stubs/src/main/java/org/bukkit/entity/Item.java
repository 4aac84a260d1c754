// Stand-in: an item lying in a world.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item {

    ItemStack getItemStack();

    void setItemStack(ItemStack stack);
}
