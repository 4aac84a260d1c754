// Stand-in for WorldGuard's InvalidFlagFormat: flag input that doesn't parse.
package com.sk89q.worldguard.protection.flags;

public class InvalidFlagFormat extends Exception {
    public InvalidFlagFormat(String message) { super(message); }
}
