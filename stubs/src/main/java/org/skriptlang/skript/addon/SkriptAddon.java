// Stand-in for Skript's SkriptAddon: an addon's way into Skript's registries.
package org.skriptlang.skript.addon;

import org.skriptlang.skript.Skript;
import org.skriptlang.skript.registration.SyntaxRegistry;

public record SkriptAddon(Class<?> source, String name, Skript skript) {

    public SyntaxRegistry syntaxRegistry() { return skript.syntaxRegistry(); }

    public <R> R registry(Class<R> type) { return skript.registry(type); }
}
