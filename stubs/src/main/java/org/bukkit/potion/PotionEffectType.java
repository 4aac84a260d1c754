// Stand-in: the kinds of potion effect.
package org.bukkit.potion;

import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public record PotionEffectType(NamespacedKey getKey) implements Keyed {

    public static final PotionEffectType SPEED = of("speed");
    public static final PotionEffectType HASTE = of("haste");
    public static final PotionEffectType MINING_FATIGUE = of("mining_fatigue");
    public static final PotionEffectType NIGHT_VISION = of("night_vision");
    public static final PotionEffectType BLINDNESS = of("blindness");
    public static final PotionEffectType JUMP_BOOST = of("jump_boost");
    public static final PotionEffectType REGENERATION = of("regeneration");

    private static PotionEffectType of(String key) {
        return new PotionEffectType(NamespacedKey.minecraft(key));
    }

    public static List<PotionEffectType> values() {
        return List.of(SPEED, HASTE, MINING_FATIGUE, NIGHT_VISION, BLINDNESS, JUMP_BOOST, REGENERATION);
    }
}
