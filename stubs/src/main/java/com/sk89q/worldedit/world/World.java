// Stand-in for WorldEdit: a world, read and written through the host's block strings.
package com.sk89q.worldedit.world;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

/**
 * A concrete class wrapping one host world, whereas WorldEdit's World is an interface that each
 * platform implements.
 */
public class World implements Extent {
    private final org.bukkit.World world;

    public World(org.bukkit.World world) {
        this.world = world;
    }

    /** Stand-in helper: the host world this wraps. */
    public org.bukkit.World bukkitWorld() { return world; }

    public String getName() { return world.getName(); }

    @Override
    public BaseBlock getFullBlock(BlockVector3 p) {
        return BaseBlock.parse(world.getBlockString(p.x(), p.y(), p.z()));
    }

    @Override
    public boolean setBlock(BlockVector3 p, BaseBlock block) {
        world.setBlockString(p.x(), p.y(), p.z(), block.getAsString());
        return true;
    }

    @Override
    public boolean equals(Object o) { return o instanceof World w && w.getName().equals(getName()); }

    @Override
    public int hashCode() { return getName().hashCode(); }
}
