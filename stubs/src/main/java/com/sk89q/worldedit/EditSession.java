// Stand-in for WorldEdit: a batch of changes to one world; blocks are written straight through to the world.
package com.sk89q.worldedit;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BaseBlock;

public class EditSession implements Extent, AutoCloseable {
    private final World world;
    private final int maxBlocks;
    private int changed;

    EditSession(World world, int maxBlocks) {
        this.world = world;
        this.maxBlocks = maxBlocks;
    }

    public World getWorld() { return world; }

    /** How many blocks this session has set. */
    public int getBlockChangeCount() { return changed; }

    @Override
    public BaseBlock getFullBlock(BlockVector3 position) { return world.getFullBlock(position); }

    @Override
    public boolean setBlock(BlockVector3 position, BaseBlock block) throws MaxChangedBlocksException {
        if (maxBlocks >= 0 && changed >= maxBlocks) throw new MaxChangedBlocksException(maxBlocks);
        changed++;
        return world.setBlock(position, block);
    }

    /** Sets every position of the region from the pattern; returns how many were set. */
    public int setBlocks(Region region, Pattern pattern) throws MaxChangedBlocksException {
        return replaceBlocks(region, null, pattern);
    }

    /** Sets the positions of the region the mask accepts (all when it is null); returns how many were set. */
    public int replaceBlocks(Region region, Mask mask, Pattern pattern) throws MaxChangedBlocksException {
        int count = 0;
        for (BlockVector3 position : region) {
            if (mask != null && !mask.test(position)) continue;
            setBlock(position, pattern.applyBlock(position));
            count++;
        }
        return count;
    }

    /** Nothing is buffered, so the changes are already in the world. */
    @Override
    public void close() {
    }
}
