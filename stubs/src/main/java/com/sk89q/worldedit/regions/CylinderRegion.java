// Stand-in for WorldEdit: an elliptic column around a centre block from minY to maxY (radius r spans 2r+1 blocks).
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector2;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.world.World;

public class CylinderRegion implements Region {
    private final World world;
    private final BlockVector3 center;
    private final Vector2 radius;
    private final int minY;
    private final int maxY;

    public CylinderRegion(World world, BlockVector3 center, Vector2 radius, int minY, int maxY) {
        this.world = world;
        this.center = center;
        this.radius = radius;
        this.minY = Math.min(minY, maxY);
        this.maxY = Math.max(minY, maxY);
    }

    /**
     * Returns the y of the centre block as given, whereas WorldEdit's CylinderRegion gives the
     * middle of minY and maxY as the centre's y.
     */
    @Override
    public Vector3 getCenter() { return center.toVector3(); }

    public Vector2 getRadius() { return radius; }
    public int getMinimumY() { return minY; }
    public int getMaximumY() { return maxY; }

    @Override
    public World getWorld() { return world; }

    @Override
    public BlockVector3 getMinimumPoint() {
        return BlockVector3.at(center.x() - Math.floor(radius.x() + 0.5), minY, center.z() - Math.floor(radius.z() + 0.5));
    }

    @Override
    public BlockVector3 getMaximumPoint() {
        return BlockVector3.at(center.x() + Math.floor(radius.x() + 0.5), maxY, center.z() + Math.floor(radius.z() + 0.5));
    }

    @Override
    public boolean contains(BlockVector3 p) {
        double dx = (p.x() - center.x()) / (radius.x() + 0.5);
        double dz = (p.z() - center.z()) / (radius.z() + 0.5);
        return p.y() >= minY && p.y() <= maxY && dx * dx + dz * dz <= 1;
    }
}
