// Stand-in: Paper's key of a game registry.
package io.papermc.paper.registry;

import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;

public record RegistryKey<T extends org.bukkit.Keyed>(String name, Registry<T> registry) {

    /**
     * Paper defines many more registry keys.
     */
    public static final RegistryKey<Enchantment> ENCHANTMENT =
            new RegistryKey<>("enchantment", Registry.of(Enchantment.values()));
}
