// Stand-in for WorldEdit: matches positions inside a region.
package com.sk89q.worldedit.function.mask;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;

public class RegionMask implements Mask {
    private final Region region;

    public RegionMask(Region region) {
        this.region = region;
    }

    @Override
    public boolean test(BlockVector3 position) { return region.contains(position); }
}
