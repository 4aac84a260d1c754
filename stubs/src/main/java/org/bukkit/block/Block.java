// Stand-in: a block position in a world, read and written through the world's block strings.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public record Block(World getWorld, int getX, int getY, int getZ) {

    public BlockData getBlockData() {
        String full = getWorld.getBlockString(getX, getY, getZ);
        int nbt = full.indexOf('{');
        return BlockData.parse(nbt < 0 ? full : full.substring(0, nbt));
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    public void setBlockData(BlockData data) {
        getWorld.setBlockString(getX, getY, getZ, data.getAsString());
    }

    /**
     * For an item-only material this stores a string that getBlockData then rejects, while the
     * server's setType throws at once.
     */
    public void setType(Material type) {
        setBlockData(type.createBlockData());
    }

    public BlockState getState() {
        return new BlockState(this, getBlockData());
    }

    public Location getLocation() {
        return new Location(getWorld, getX, getY, getZ);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return new Block(getWorld, getX + dx, getY + dy, getZ + dz);
    }
}
