// Stand-in for WorldGuard's polygonal region: a 2D outline between two heights.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector2;

import java.util.List;
import java.util.Map;

public class ProtectedPolygonalRegion extends ProtectedRegion {
    private final List<BlockVector2> points;
    private final int minY;
    private final int maxY;

    public ProtectedPolygonalRegion(String id, List<BlockVector2> points, int minY, int maxY) {
        super(id);
        this.points = List.copyOf(points);
        this.minY = Math.min(minY, maxY);
        this.maxY = Math.max(minY, maxY);
    }

    @Override
    Map<String, Object> shape() {
        return Map.of("type", "poly2d", "min-y", minY, "max-y", maxY,
                "points", points.stream().map(p -> List.of(p.x(), p.z())).toList());
    }
}
