// Stand-in: makes items from the item-command syntax, such as diamond_sword[enchantments={"minecraft:sharpness":2}].
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemFactory {

    public ItemStack createItemStack(String input) {
        String text = input.trim();
        int open = text.indexOf('[');
        Material type = Material.matchMaterial(open < 0 ? text : text.substring(0, open));
        if (type == null || !type.isItem() || type.isAir()) throw new IllegalArgumentException("Unknown item " + text);
        ItemStack stack = new ItemStack(type);
        if (open >= 0) {
            if (!text.endsWith("]")) throw new IllegalArgumentException("Missing ] in " + text);
            ItemMeta meta = stack.getItemMeta();
            meta.setComponents(text.substring(open + 1, text.length() - 1));
            stack.setItemMeta(meta);
        }
        return stack;
    }
}
