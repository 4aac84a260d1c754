// Stand-in: Paper's access to the game registries by key.
package io.papermc.paper.registry;

import org.bukkit.Keyed;
import org.bukkit.Registry;

public final class RegistryAccess {
    private static final RegistryAccess INSTANCE = new RegistryAccess();

    private RegistryAccess() {}

    public static RegistryAccess registryAccess() { return INSTANCE; }

    public <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key) { return key.registry(); }
}
