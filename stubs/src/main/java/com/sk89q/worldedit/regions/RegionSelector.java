// Stand-in for WorldEdit: a player's selection in one world: two cuboid corners or a region set whole.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

public class RegionSelector {
    private final World world;
    private BlockVector3 pos1;
    private BlockVector3 pos2;
    private Region region;

    public RegionSelector(World world) {
        this.world = world;
    }

    public World getWorld() { return world; }

    public void selectPrimary(BlockVector3 position) {
        pos1 = position;
        region = null;
    }

    public void selectSecondary(BlockVector3 position) {
        pos2 = position;
        region = null;
    }

    /** Forgets the selection. */
    public void clear() {
        pos1 = pos2 = null;
        region = null;
    }

    /** Stand-in helper: selects a whole region of any shape. */
    public void setRegion(Region region) { this.region = region; }

    public Region getRegion() throws IncompleteRegionException {
        if (region != null) return region;
        if (pos1 == null || pos2 == null) throw new IncompleteRegionException();
        return new CuboidRegion(world, pos1, pos2);
    }
}
