// Stand-in for WorldEdit: the plug-in the stand-in server loads as "WorldEdit"; it adds the sel verb that sets selections.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector2;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.regions.ConvexPolyhedralRegion;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.CylinderRegion;
import com.sk89q.worldedit.regions.EllipsoidRegion;
import com.sk89q.worldedit.regions.Polygonal2DRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.regions.RegionSelector;
import com.sk89q.worldedit.session.ClipboardHolder;
import com.sk89q.worldedit.world.World;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import standin.Console;
import standin.Verbs;

public class WorldEditPlugin extends JavaPlugin {
    private static final String USAGE = "cuboid X1 Y1 Z1 X2 Y2 Z2 | poly MINY MAXY X1 Z1 X2 Z2 X3 Z3... | cyl X Z RX RZ MINY MAXY"
            + " | ellipsoid X Y Z RX RY RZ | convex X1 Y1 Z1 X2 Y2 Z2... | clear | copy [DEGREES]"
            + " - set the WorldEdit selection (copy: selection to clipboard, origin where you stand, turned by DEGREES)";

    @Override
    public void onEnable() {
        WorldEdit.getInstance().setWorkingDirectory(getDataFolder());
        // The sel verb exists only in this stub, as a console verb; WorldEdit's own plug-in sets
        // selections through its in-game commands such as //pos1, //pos2 and //sel.
        Verbs.register("sel", USAGE, this::select);
    }

    private void select(Player player, String[] a) throws WorldEditException {
        World world = BukkitAdapter.adapt(player.getWorld());
        LocalSession session = WorldEdit.getInstance().getSessionManager().get(BukkitAdapter.adapt(player));
        RegionSelector selector = session.getRegionSelector(world);
        if (a.length == 0) {
            Console.print(describe(selector.getRegion()));
            return;
        }
        int[] n = new int[a.length - 1];
        for (int i = 1; i < a.length; i++) n[i - 1] = Integer.parseInt(a[i]);
        Region region = switch (a[0]) {
            case "cuboid" -> new CuboidRegion(world, BlockVector3.at(n[0], n[1], n[2]), BlockVector3.at(n[3], n[4], n[5]));
            case "poly" -> {
                List<BlockVector2> points = new ArrayList<>();
                for (int i = 2; i + 1 < n.length; i += 2) points.add(BlockVector2.at(n[i], n[i + 1]));
                if (points.size() < 3) throw new IllegalArgumentException("a polygon needs three points");
                yield new Polygonal2DRegion(world, points, n[0], n[1]);
            }
            case "cyl" -> new CylinderRegion(world, BlockVector3.at(n[0], n[4], n[1]), Vector2.at(n[2], n[3]), n[4], n[5]);
            case "ellipsoid" -> new EllipsoidRegion(world, BlockVector3.at(n[0], n[1], n[2]), Vector3.at(n[3], n[4], n[5]));
            case "convex" -> {
                ConvexPolyhedralRegion convex = new ConvexPolyhedralRegion(world);
                for (int i = 0; i + 2 < n.length; i += 3) convex.addVertex(BlockVector3.at(n[i], n[i + 1], n[i + 2]));
                if (convex.getVertices().isEmpty()) throw new IllegalArgumentException("no vertices");
                yield convex;
            }
            case "clear" -> {
                selector.clear();
                Console.print("Selection cleared.");
                yield null;
            }
            case "copy" -> {
                copy(session, selector.getRegion(), player, n.length > 0 ? n[0] : 0);
                yield null;
            }
            default -> throw new IllegalArgumentException("unknown shape " + a[0]);
        };
        if (region != null) {
            selector.setRegion(region);
            Console.print(describe(region));
        }
    }

    /** Copies the region's blocks into the clipboard, with the clipboard origin at the player's block. */
    private static void copy(LocalSession session, Region region, Player player, int degrees) throws WorldEditException {
        BlockArrayClipboard clipboard = new BlockArrayClipboard(region);
        clipboard.setOrigin(BukkitAdapter.asBlockVector(player.getLocation()));
        for (BlockVector3 position : region) clipboard.setBlock(position, region.getWorld().getFullBlock(position));
        ClipboardHolder holder = new ClipboardHolder(clipboard);
        if (degrees != 0) holder.setTransform(new AffineTransform().rotateY(-degrees));
        session.setClipboard(holder);
        Console.print(region.getVolume() + " block(s) were copied" + (degrees != 0 ? ", turned " + degrees + " degrees." : "."));
    }

    private static String describe(Region region) {
        String shape = switch (region) {
            case CuboidRegion ignored -> "cuboid";
            case Polygonal2DRegion ignored -> "polygon";
            case CylinderRegion ignored -> "cylinder";
            case EllipsoidRegion ignored -> "ellipsoid";
            case ConvexPolyhedralRegion ignored -> "convex";
            default -> "region";
        };
        return "Selected " + shape + " " + region.getMinimumPoint() + " - " + region.getMaximumPoint()
                + " (" + region.getVolume() + " blocks)";
    }
}
