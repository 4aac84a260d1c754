// Stand-in for WorldEdit: the convex hull of its vertices.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.world.World;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ConvexPolyhedralRegion implements Region {
    private final World world;
    private final Set<BlockVector3> vertices = new LinkedHashSet<>();
    /** Directions whose slab (min..max of the vertices' projections) bounds the hull; null = stale. */
    private List<long[]> normals;

    public ConvexPolyhedralRegion(World world) {
        this.world = world;
    }

    public boolean addVertex(BlockVector3 vertex) {
        normals = null;
        return vertices.add(vertex);
    }

    public Collection<BlockVector3> getVertices() { return Collections.unmodifiableSet(vertices); }

    @Override
    public World getWorld() { return world; }

    @Override
    public BlockVector3 getMinimumPoint() { return vertices.stream().reduce(BlockVector3::getMinimum).orElse(BlockVector3.ZERO); }

    @Override
    public BlockVector3 getMaximumPoint() { return vertices.stream().reduce(BlockVector3::getMaximum).orElse(BlockVector3.ZERO); }

    @Override
    public Vector3 getCenter() {
        return vertices.stream().map(BlockVector3::toVector3).reduce(Vector3.ZERO, Vector3::add).divide(Math.max(1, vertices.size()));
    }

    /**
     * Inside when between the vertices' extremes along every face normal (the normal of each vertex
     * triple; for a flat hull also each edge's in-plane normal). Fewer than three non-collinear
     * vertices hold only the vertices themselves.
     */
    @Override
    public boolean contains(BlockVector3 p) {
        List<long[]> ns = normals();
        if (ns.isEmpty()) return vertices.contains(p);
        for (long[] n : ns) {
            long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
            for (BlockVector3 v : vertices) {
                long d = dot(n, v);
                min = Math.min(min, d);
                max = Math.max(max, d);
            }
            long d = dot(n, p);
            if (d < min || d > max) return false;
        }
        return true;
    }

    private List<long[]> normals() {
        if (normals != null) return normals;
        List<BlockVector3> v = new ArrayList<>(vertices);
        List<long[]> ns = new ArrayList<>();
        for (int i = 0; i < v.size(); i++)
            for (int j = i + 1; j < v.size(); j++)
                for (int k = j + 1; k < v.size(); k++) {
                    long[] n = cross(v.get(j).subtract(v.get(i)), v.get(k).subtract(v.get(i)));
                    if (n[0] != 0 || n[1] != 0 || n[2] != 0) ns.add(n);
                }
        if (!ns.isEmpty() && v.stream().allMatch(x -> dot(ns.getFirst(), x) == dot(ns.getFirst(), v.getFirst()))) {
            long[] plane = ns.getFirst();
            for (int i = 0; i < v.size(); i++)
                for (int j = i + 1; j < v.size(); j++) {
                    BlockVector3 e = v.get(j).subtract(v.get(i));
                    ns.add(new long[] {
                            e.y() * plane[2] - e.z() * plane[1], e.z() * plane[0] - e.x() * plane[2], e.x() * plane[1] - e.y() * plane[0]});
                }
        }
        return normals = ns;
    }

    private static long[] cross(BlockVector3 a, BlockVector3 b) {
        return new long[] {(long) a.y() * b.z() - (long) a.z() * b.y(), (long) a.z() * b.x() - (long) a.x() * b.z(),
                (long) a.x() * b.y() - (long) a.y() * b.x()};
    }

    private static long dot(long[] n, BlockVector3 v) {
        return n[0] * v.x() + n[1] * v.y() + n[2] * v.z();
    }
}
