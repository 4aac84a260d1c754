// Stand-in for WorldGuard's cuboid region.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

import java.util.List;
import java.util.Map;

public class ProtectedCuboidRegion extends ProtectedRegion {
    private final BlockVector3 min;
    private final BlockVector3 max;

    public ProtectedCuboidRegion(String id, BlockVector3 pt1, BlockVector3 pt2) {
        super(id);
        min = pt1.getMinimum(pt2);
        max = pt1.getMaximum(pt2);
    }

    @Override
    Map<String, Object> shape() {
        return Map.of("type", "cuboid",
                "min", List.of(min.x(), min.y(), min.z()), "max", List.of(max.x(), max.y(), max.z()));
    }
}
