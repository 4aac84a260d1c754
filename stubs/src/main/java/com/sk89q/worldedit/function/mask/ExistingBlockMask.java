// Stand-in for WorldEdit: matches positions whose block in the extent is not air.
package com.sk89q.worldedit.function.mask;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;

public class ExistingBlockMask implements Mask {
    private final Extent extent;

    public ExistingBlockMask(Extent extent) {
        this.extent = extent;
    }

    @Override
    public boolean test(BlockVector3 position) {
        return !extent.getBlock(position).getBlockType().getMaterial().isAir();
    }
}
