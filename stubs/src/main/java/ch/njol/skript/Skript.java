// Stand-in for Skript's classic entry point.
package ch.njol.skript;

import standin.Console;

public final class Skript {
    private static final org.skriptlang.skript.Skript INSTANCE = new org.skriptlang.skript.Skript();

    private Skript() {}

    public static org.skriptlang.skript.Skript instance() { return INSTANCE; }

    /** The stand-in takes syntax at any time, as it has no scripts loaded before addons. */
    public static boolean isAcceptRegistrations() { return true; }

    /** Reports a parse error of the element being parsed. */
    public static void error(String message) { Console.print("Skript error: " + message); }
}
