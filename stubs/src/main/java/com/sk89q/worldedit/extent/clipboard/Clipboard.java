// Stand-in for WorldEdit: a copied region of blocks with an origin (the copy point).
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;

public interface Clipboard extends Extent {
    Region getRegion();

    BlockVector3 getOrigin();

    void setOrigin(BlockVector3 origin);

    default BlockVector3 getMinimumPoint() { return getRegion().getMinimumPoint(); }

    default BlockVector3 getMaximumPoint() { return getRegion().getMaximumPoint(); }

    default BlockVector3 getDimensions() { return getRegion().getDimensions(); }
}
