// Stand-in for WorldEdit: the box between two corners, both inclusive.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

public class CuboidRegion implements Region {
    private final World world;
    private final BlockVector3 min;
    private final BlockVector3 max;

    public CuboidRegion(World world, BlockVector3 pos1, BlockVector3 pos2) {
        this.world = world;
        this.min = pos1.getMinimum(pos2);
        this.max = pos1.getMaximum(pos2);
    }

    @Override
    public World getWorld() { return world; }

    @Override
    public BlockVector3 getMinimumPoint() { return min; }

    @Override
    public BlockVector3 getMaximumPoint() { return max; }

    @Override
    public boolean contains(BlockVector3 position) { return position.containedWithin(min, max); }
}
