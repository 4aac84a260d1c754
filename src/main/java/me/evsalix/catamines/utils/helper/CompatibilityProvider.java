/*
 * Tells which optional plug-ins run next to CataMines. checkCompatibility asks the plugin manager
 * once on enable; Skript support can be turned off later when its hook fails.
 */
package me.evsalix.catamines.utils.helper;

import org.bukkit.Bukkit;

/**
 * The hook plug-ins found on the server.
 */
public final class CompatibilityProvider {

    private static boolean fawe;
    private static boolean worldGuard;
    private static boolean skript;
    private static boolean papi;

    private CompatibilityProvider() {
    }

    /** Looks up each hook plug-in by name; only enabled ones count. */
    public static void checkCompatibility() {
        fawe = Bukkit.getPluginManager().isPluginEnabled("FastAsyncWorldEdit");
        worldGuard = Bukkit.getPluginManager().isPluginEnabled("WorldGuard");
        skript = Bukkit.getPluginManager().isPluginEnabled("Skript");
        papi = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
    }

    public static boolean isFaweEnabled() { return fawe; }

    public static boolean isWorldGuardEnabled() { return worldGuard; }

    public static boolean isSkriptEnabled() { return skript; }

    public static boolean isPapiEnabled() { return papi; }

    /** Skript is present, but its hook could not be enabled. */
    public static void skriptFailed() {
        skript = false;
    }
}
