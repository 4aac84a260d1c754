// Stand-in: a lookup of keyed game values by key.
package org.bukkit;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.potion.PotionEffectType;

public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Particle> PARTICLE_TYPE = of(Arrays.asList(Particle.values()));
    Registry<PotionEffectType> EFFECT = of(PotionEffectType.values());

    T get(NamespacedKey key);

    static <T extends Keyed> Registry<T> of(Iterable<T> values) {
        Map<NamespacedKey, T> map = new java.util.LinkedHashMap<>();
        values.forEach(v -> map.put(v.getKey(), v));
        return new Registry<>() {
            @Override
            public T get(NamespacedKey key) {
                return map.get(key);
            }

            @Override
            public java.util.Iterator<T> iterator() {
                return map.values().iterator();
            }
        };
    }
}
