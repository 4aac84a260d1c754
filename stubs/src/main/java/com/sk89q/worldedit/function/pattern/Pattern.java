// Stand-in for WorldEdit: chooses the block to place at a position.
package com.sk89q.worldedit.function.pattern;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

public interface Pattern {
    BaseBlock applyBlock(BlockVector3 position);
}
