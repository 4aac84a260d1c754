// Stand-in for WorldEdit: the blocks within an ellipsoid around a centre block (radius r spans 2r+1 blocks).
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.world.World;

public class EllipsoidRegion implements Region {
    private final World world;
    private final BlockVector3 center;
    private final Vector3 radius;

    public EllipsoidRegion(World world, BlockVector3 center, Vector3 radius) {
        this.world = world;
        this.center = center;
        this.radius = radius;
    }

    @Override
    public Vector3 getCenter() { return center.toVector3(); }

    public Vector3 getRadius() { return radius; }

    @Override
    public World getWorld() { return world; }

    @Override
    public BlockVector3 getMinimumPoint() { return center.subtract(reach()); }

    @Override
    public BlockVector3 getMaximumPoint() { return center.add(reach()); }

    private BlockVector3 reach() {
        return BlockVector3.at(Math.floor(radius.x() + 0.5), Math.floor(radius.y() + 0.5), Math.floor(radius.z() + 0.5));
    }

    @Override
    public boolean contains(BlockVector3 p) {
        double dx = (p.x() - center.x()) / (radius.x() + 0.5);
        double dy = (p.y() - center.y()) / (radius.y() + 0.5);
        double dz = (p.z() - center.z()) / (radius.z() + 0.5);
        return dx * dx + dy * dy + dz * dz <= 1;
    }
}
