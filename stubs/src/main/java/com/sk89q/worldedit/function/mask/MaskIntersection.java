// Stand-in for WorldEdit: matches where all masks match.
package com.sk89q.worldedit.function.mask;

import com.sk89q.worldedit.math.BlockVector3;

import java.util.List;

public class MaskIntersection implements Mask {
    private final List<Mask> masks;

    public MaskIntersection(Mask... masks) {
        this.masks = List.of(masks);
    }

    @Override
    public boolean test(BlockVector3 position) {
        return masks.stream().allMatch(mask -> mask.test(position));
    }
}
