// Stand-in for WorldEdit: a polygon of x/z points (edges included) extruded from minY to maxY.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

import java.util.List;

public class Polygonal2DRegion implements Region {
    private final World world;
    private final List<BlockVector2> points;
    private final int minY;
    private final int maxY;

    public Polygonal2DRegion(World world, List<BlockVector2> points, int minY, int maxY) {
        this.world = world;
        this.points = List.copyOf(points);
        this.minY = Math.min(minY, maxY);
        this.maxY = Math.max(minY, maxY);
    }

    public List<BlockVector2> getPoints() { return points; }
    public int getMinimumY() { return minY; }
    public int getMaximumY() { return maxY; }

    @Override
    public World getWorld() { return world; }

    @Override
    public BlockVector3 getMinimumPoint() {
        return points.stream().reduce(BlockVector2::getMinimum).orElse(BlockVector2.ZERO).toBlockVector3(minY);
    }

    @Override
    public BlockVector3 getMaximumPoint() {
        return points.stream().reduce(BlockVector2::getMaximum).orElse(BlockVector2.ZERO).toBlockVector3(maxY);
    }

    /** Points on an edge count as inside; otherwise an even-odd ray cast along +x. */
    @Override
    public boolean contains(BlockVector3 p) {
        if (points.isEmpty() || p.y() < minY || p.y() > maxY) return false;
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            BlockVector2 a = points.get(i), b = points.get(j);
            long cross = (long) (b.x() - a.x()) * (p.z() - a.z()) - (long) (b.z() - a.z()) * (p.x() - a.x());
            if (cross == 0 && p.x() >= Math.min(a.x(), b.x()) && p.x() <= Math.max(a.x(), b.x())
                    && p.z() >= Math.min(a.z(), b.z()) && p.z() <= Math.max(a.z(), b.z())) {
                return true;
            }
            if ((a.z() > p.z()) != (b.z() > p.z())
                    && p.x() < (double) (b.x() - a.x()) * (p.z() - a.z()) / (b.z() - a.z()) + a.x()) {
                inside = !inside;
            }
        }
        return inside;
    }
}
