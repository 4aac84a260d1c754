// Stand-in for the WorldGuard plug-in: its presence lets CataMines manage WorldGuard regions.
package com.sk89q.worldguard.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
}
