// Stand-in: the enchantments an item can carry.
package org.bukkit.enchantments;

import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public record Enchantment(NamespacedKey getKey) implements Keyed {

    public static final Enchantment FORTUNE = of("fortune");
    public static final Enchantment EFFICIENCY = of("efficiency");
    public static final Enchantment SILK_TOUCH = of("silk_touch");
    public static final Enchantment SHARPNESS = of("sharpness");
    public static final Enchantment UNBREAKING = of("unbreaking");

    private static Enchantment of(String key) {
        return new Enchantment(NamespacedKey.minecraft(key));
    }

    /**
     * Lists only these five, unlike Bukkit, whose registry holds every enchantment in the game.
     */
    public static List<Enchantment> values() {
        return List.of(FORTUNE, EFFICIENCY, SILK_TOUCH, SHARPNESS, UNBREAKING);
    }
}
