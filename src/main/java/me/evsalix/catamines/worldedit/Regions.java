/*
 * Maps each RegionDefinition variant to the matching WorldEdit region type and back, and reads a
 * player's current selection. The vec overloads translate between the model's Vec3 and
 * BlockVector3.
 */
package me.evsalix.catamines.worldedit;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector2;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.ConvexPolyhedralRegion;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.CylinderRegion;
import com.sk89q.worldedit.regions.EllipsoidRegion;
import com.sk89q.worldedit.regions.Polygonal2DRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.World;

import java.util.Optional;

import me.evsalix.catamines.model.RegionDefinition;

import org.bukkit.entity.Player;

/** Converts between {@link RegionDefinition} and WorldEdit {@link Region}s. */
public final class Regions {

    private Regions() {
    }

    /**
     * Poly2d keeps only the x and z of its points and takes height from minY and maxY. Cylinder
     * likewise uses only the x and z radius. Schematic definitions throw because their bounds come
     * from the pasted clipboard instead.
     */
    public static Region toWorldEdit(RegionDefinition definition, World world) {
        return switch (definition) {
            case RegionDefinition.Cuboid c -> new CuboidRegion(world, vec(c.min()), vec(c.max()));
            case RegionDefinition.Poly2d p -> new Polygonal2DRegion(world,
                    p.points().stream().map(v -> BlockVector2.at(v.x(), v.z())).toList(),
                    p.minY(), p.maxY());
            case RegionDefinition.Ellipsoid e -> new EllipsoidRegion(world, vec(e.center()),
                    Vector3.at(e.radius().x(), e.radius().y(), e.radius().z()));
            case RegionDefinition.Cylinder c -> new CylinderRegion(world, vec(c.center()),
                    Vector2.at(c.radius().x(), c.radius().z()), c.minY(), c.maxY());
            case RegionDefinition.Convex c -> {
                // The region starts with no vertices, and the points are added in list order.
                var region = new ConvexPolyhedralRegion(world);
                c.points().forEach(point -> region.addVertex(vec(point)));
                yield region;
            }
            case RegionDefinition.Schematic s -> throw new IllegalArgumentException("Schematic regions are pasted, not converted");
        };
    }

    /** The player's current WorldEdit selection, made in whatever world they stand in. */
    public static Region selection(Player player) throws IncompleteRegionException {
        // The selector is looked up for the player's current world. getRegion throws
        // IncompleteRegionException when the selection isn't complete.
        LocalSession session = WorldEdit.getInstance().getSessionManager().get(BukkitAdapter.adapt(player));
        return session.getRegionSelector(BukkitAdapter.adapt(player.getWorld())).getRegion();
    }

    /** The definition form of a selection. Empty for region types that can't be captured. */
    public static Optional<RegionDefinition> fromWorldEdit(Region region) {
        // A region with no world gets the name "world".
        String world = region.getWorld() == null ? "world" : region.getWorld().getName();
        RegionDefinition definition = switch (region) {
            case CuboidRegion c -> new RegionDefinition.Cuboid(world,
                    vec(c.getMinimumPoint()), vec(c.getMaximumPoint()));
            case Polygonal2DRegion p -> new RegionDefinition.Poly2d(world,
                    p.getPoints().stream().map(v -> new RegionDefinition.Vec2(v.x(), v.z())).toList(),
                    p.getMinimumY(), p.getMaximumY());
            // Centres are converted to block points, so a fractional centre loses its fraction
            // when stored.
            case EllipsoidRegion e -> new RegionDefinition.Ellipsoid(world,
                    vec(e.getCenter().toBlockPoint()),
                    new RegionDefinition.Radius3(e.getRadius().x(), e.getRadius().y(), e.getRadius().z()));
            case CylinderRegion c -> new RegionDefinition.Cylinder(world,
                    vec(c.getCenter().toBlockPoint()),
                    new RegionDefinition.Radius2(c.getRadius().x(), c.getRadius().z()),
                    c.getMinimumY(), c.getMaximumY());
            case ConvexPolyhedralRegion c -> new RegionDefinition.Convex(world,
                    c.getVertices().stream().map(Regions::vec).toList());
            // Unsupported region types give an empty Optional.
            default -> null;
        };
        return Optional.ofNullable(definition);
    }

    /**
     * Package-private so CompiledMine can convert schematic origins as well.
     */
    static BlockVector3 vec(RegionDefinition.Vec3 v) {
        return BlockVector3.at(v.x(), v.y(), v.z());
    }

    static RegionDefinition.Vec3 vec(BlockVector3 v) {
        return new RegionDefinition.Vec3(v.x(), v.y(), v.z());
    }
}
