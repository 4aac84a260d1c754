// Stand-in: a block's data as it was at one moment.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public record BlockState(Block getBlock, BlockData getBlockData) {

    public Material getType() {
        return getBlockData.getMaterial();
    }

    public Location getLocation() {
        return getBlock.getLocation();
    }
}
