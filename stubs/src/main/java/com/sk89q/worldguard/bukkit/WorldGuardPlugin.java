// Stand-in for the WorldGuard plug-in: its presence lets CataMines manage WorldGuard regions; adds a
// `regions` verb listing the regions of every loaded world.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.TreeMap;

import org.bukkit.plugin.java.JavaPlugin;

import standin.Console;
import standin.Verbs;

public class WorldGuardPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        Verbs.register("regions", "- list the WorldGuard regions of every loaded world", (player, args) -> {
            for (RegionManager manager : WorldGuard.getInstance().getPlatform().getRegionContainer().getLoaded()) {
                new TreeMap<>(manager.getRegions()).forEach((id, region) ->
                        Console.print(manager.getName() + "/" + id + " " + region.toMap()));
            }
        });
    }
}
