// Stand-in for WorldGuard: the entry point to the flag registry and the per-world region managers.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.FlagRegistry;

public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();
    private final FlagRegistry flags = new FlagRegistry();
    private final WorldGuardPlatform platform = new WorldGuardPlatform();

    public static WorldGuard getInstance() { return INSTANCE; }

    public FlagRegistry getFlagRegistry() { return flags; }

    public WorldGuardPlatform getPlatform() { return platform; }
}
