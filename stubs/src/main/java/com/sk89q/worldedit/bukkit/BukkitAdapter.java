// Stand-in for WorldEdit: converts between Bukkit objects and WorldEdit's.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockType;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

public final class BukkitAdapter {
    private BukkitAdapter() {
    }

    public static BukkitPlayer adapt(Player player) { return new BukkitPlayer(player); }

    public static World adapt(org.bukkit.World world) { return new World(world); }

    public static org.bukkit.World adapt(World world) { return world.bukkitWorld(); }

    public static BlockState adapt(BlockData data) { return BlockState.get(data.getAsString()); }

    public static BlockType asBlockType(Material material) {
        if (!material.isBlock()) throw new IllegalArgumentException(material + " is not a block");
        return BlockType.of(material.getKey().asString());
    }

    /** The block the location is in. */
    public static BlockVector3 asBlockVector(Location location) {
        return BlockVector3.at(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}
