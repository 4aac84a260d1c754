// Stand-in for Skript's modern entry point: addons and the shared registries.
package org.skriptlang.skript;

import org.skriptlang.skript.addon.SkriptAddon;
import org.skriptlang.skript.bukkit.lang.eventvalue.EventValueRegistry;
import org.skriptlang.skript.registration.SyntaxRegistry;

public final class Skript {
    private final SyntaxRegistry syntax = new SyntaxRegistry();
    private final EventValueRegistry eventValues = new EventValueRegistry();

    /**
     * Each call makes a new addon and records it nowhere; Skript keeps its registered addons.
     */
    public SkriptAddon registerAddon(Class<?> source, String name) {
        return new SkriptAddon(source, name, this);
    }

    public SyntaxRegistry syntaxRegistry() { return syntax; }

    public <R> R registry(Class<R> type) {
        if (type == EventValueRegistry.class) return type.cast(eventValues);
        throw new IllegalArgumentException("No registry " + type.getName());
    }
}
