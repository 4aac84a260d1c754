// Stand-in: a row of item slots, a menu's or a player's.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    public Component title() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item;
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    /** Stacks onto similar items first, then into empty slots; what doesn't fit is returned by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int left = stacks[i].getAmount();
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int slot = 0; slot < items.length && left > 0; slot++) {
                    ItemStack in = items[slot];
                    if (pass == 0 ? in == null || !in.isSimilar(stacks[i]) : in != null) continue;
                    if (in == null) items[slot] = in = stacks[i].asQuantity(0);
                    int moved = Math.min(left, stacks[i].getMaxStackSize() - in.getAmount());
                    in.setAmount(in.getAmount() + moved);
                    left -= moved;
                }
            }
            if (left > 0) leftover.put(i, stacks[i].asQuantity(left));
        }
        return leftover;
    }
}
