// Stand-in: something with a namespaced key.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
