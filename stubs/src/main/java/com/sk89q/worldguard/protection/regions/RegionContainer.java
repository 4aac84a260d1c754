// Stand-in for WorldGuard's region container: one region manager per loaded world, saved under plugins/WorldGuard/worlds.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

public final class RegionContainer {
    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    /** The manager of a world, or null when that world isn't loaded. */
    public RegionManager get(World world) {
        return Bukkit.getWorld(world.getName()) == null ? null : manager(world.getName());
    }

    /** The managers of every loaded world. */
    public List<RegionManager> getLoaded() {
        return Bukkit.getWorlds().stream().map(w -> manager(w.getName())).toList();
    }

    private RegionManager manager(String world) {
        return managers.computeIfAbsent(world, name -> new RegionManager(name,
                new File(Bukkit.getWorldContainer(), "plugins/WorldGuard/worlds/" + name + "/regions.yml")));
    }
}
