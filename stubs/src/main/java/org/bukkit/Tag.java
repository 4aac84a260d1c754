// Stand-in: item tags, matched by the material's name.
package org.bukkit;

import java.util.function.Predicate;

public interface Tag<T extends Keyed> extends Keyed {

    Tag<Material> ITEMS_PICKAXES = suffix("pickaxes", "_PICKAXE");
    Tag<Material> ITEMS_AXES = suffix("axes", "_AXE");
    Tag<Material> ITEMS_SHOVELS = suffix("shovels", "_SHOVEL");
    Tag<Material> ITEMS_HOES = suffix("hoes", "_HOE");
    Tag<Material> ITEMS_SWORDS = suffix("swords", "_SWORD");

    boolean isTagged(T item);

    private static Tag<Material> suffix(String key, String suffix) {
        // Tag membership comes from the material's name suffix, not from the game's tag data.
        return of(NamespacedKey.minecraft(key), m -> m.name().endsWith(suffix));
    }

    static <T extends Keyed> Tag<T> of(NamespacedKey key, Predicate<T> test) {
        return new Tag<>() {
            @Override
            public boolean isTagged(T item) {
                return test.test(item);
            }

            @Override
            public NamespacedKey getKey() {
                return key;
            }
        };
    }
}
