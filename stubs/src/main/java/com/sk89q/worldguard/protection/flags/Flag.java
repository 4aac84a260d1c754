// Stand-in for WorldGuard's Flag: a named region setting that parses its value from text.
package com.sk89q.worldguard.protection.flags;

public abstract class Flag<T> {
    private final String name;

    protected Flag(String name) { this.name = name; }

    public final String getName() { return name; }

    public abstract T parseInput(FlagContext context) throws InvalidFlagFormat;
}
