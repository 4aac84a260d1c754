// Stand-in for WorldEdit: an in-memory clipboard; unset positions inside the region hold air.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;

import java.util.HashMap;
import java.util.Map;

public class BlockArrayClipboard implements Clipboard {
    private final Region region;
    private final Map<BlockVector3, BaseBlock> blocks = new HashMap<>();
    private BlockVector3 origin;

    public BlockArrayClipboard(Region region) {
        this.region = region;
        this.origin = region.getMinimumPoint();
    }

    @Override
    public Region getRegion() { return region; }

    @Override
    public BlockVector3 getOrigin() { return origin; }

    @Override
    public void setOrigin(BlockVector3 origin) { this.origin = origin; }

    @Override
    public BaseBlock getFullBlock(BlockVector3 position) {
        BaseBlock block = blocks.get(position);
        return block != null ? block : BlockState.get("minecraft:air").toBaseBlock();
    }

    @Override
    public boolean setBlock(BlockVector3 position, BaseBlock block) {
        if (!region.contains(position)) return false;
        blocks.put(position, block);
        return true;
    }
}
