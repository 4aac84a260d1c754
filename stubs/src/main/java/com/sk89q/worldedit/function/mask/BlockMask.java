// Stand-in for WorldEdit: matches positions whose block has one of the given types and the properties written with it.
package com.sk89q.worldedit.function.mask;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockState;

import java.util.List;

public class BlockMask implements Mask {
    private final Extent extent;
    private final List<BlockState> blocks;

    public BlockMask(Extent extent, List<BlockState> blocks) {
        this.extent = extent;
        this.blocks = List.copyOf(blocks);
    }

    @Override
    public boolean test(BlockVector3 position) {
        BlockState seen = extent.getBlock(position);
        return blocks.stream().anyMatch(block -> block.getBlockType().equals(seen.getBlockType())
                && block.getStates().entrySet().stream()
                        .allMatch(e -> String.valueOf(e.getValue()).equals(String.valueOf(seen.getStates().get(e.getKey())))));
    }
}
