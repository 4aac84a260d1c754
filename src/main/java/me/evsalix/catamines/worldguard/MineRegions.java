/*
 * Keeps WorldGuard protected regions in step with CataMines mines. create compiles a mine and
 * writes one WorldGuard region per compiled region, and the registry callbacks repeat that work
 * when a mine's name or regions change, or remove the regions when it is deleted. Region ids are
 * built only from the mine name and region name, so ids computed from the previous definition
 * locate the regions to carry over. apply gathers old regions across loaded region managers,
 * builds the new shapes, copies settings into them, adds and saves them, and then removes old
 * regions that were not replaced. Each manager is saved right after every change, and save
 * failures are only logged.
 */
package me.evsalix.catamines.worldguard;

import com.sk89q.worldedit.math.BlockVector2;
import com.sk89q.worldedit.regions.Polygonal2DRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.FlagContext;
import com.sk89q.worldguard.protection.flags.InvalidFlagFormat;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.managers.storage.StorageException;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedPolygonalRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.runtime.MineRegistry;
import me.evsalix.catamines.worldedit.CompiledMine;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

/**
 * Brings CataMines' mines and WorldGuard together.
 *
 * <p>Creates one WorldGuard region per mine region, shaped like the compiled region, and keeps those WorldGuard regions
 * following their mine when it is changed, renamed or deleted.
 */
public final class MineRegions implements MineRegistry.ChangeListener
{
    /** What a creation run touched: regions created fresh, and regions that already existed and were updated. */
    public record Result(List<String> created, List<String> updated) {}

    private final CataMines plugin;

    public MineRegions(CataMines plugin)
    {
        this.plugin = plugin;
    }

    /**
     * A region's WorldGuard id: the {@code catamines_} prefix, the mine's name and the region's name, lower-cased.
     */
    public static String id(String mine, String region)
    {
        // Locale.ROOT keeps lower-casing independent of the server's locale; for example, mine
        // "Gold" with region "Main" gives catamines_gold_main.
        return ("catamines_" + mine + "_" + region).toLowerCase(Locale.ROOT);
    }

    /**
     * Creates or updates the mine's WorldGuard regions, one per compiled region.
     *
     * <p>A region that already exists keeps its settings. A new one copies the settings of one of the mine's existing
     * regions, or, if there is none, takes its priority from {@code worldguard.priority} and its flags from
     * {@code worldguard.flags}.
     *
     * @throws me.evsalix.catamines.worldedit.CompiledMine.CompileException if the mine doesn't compile, before
     * anything is written
     */
    public Result create(Mine mine) throws CompiledMine.CompileException
    {
        // Passing the mine's own definition as the previous one makes the old and new ids
        // identical, so each existing region is updated with its own settings.
        return apply(mine, mine.definition());
    }

    /**
     * Removes every WorldGuard region of the given definition.
     *
     * @return the ids removed
     */
    public List<String> remove(MineDefinition definition)
    {
        List<String> removed = new ArrayList<>();
        // Every loaded world is checked for each id, so an id present in two worlds is removed
        // from both and appears twice in the result.
        for (String id : ids(definition))
        {
            for (RegionManager manager : managers())
            {
                if (manager.getRegion(id) != null)
                {
                    manager.removeRegion(id);
                    removed.add(id);
                    // The save happens after each removal rather than once at the end.
                    save(manager);
                }
            }
        }
        return removed;
    }

    /** The ids of the given definition's WorldGuard regions that currently exist, in any loaded world. */
    public List<String> existing(MineDefinition definition)
    {
        List<String> found = new ArrayList<>();
        for (String id : ids(definition))
        {
            // find stops at the first world holding the id, so each id is listed at most once.
            if (find(id) != null)
            {
                found.add(id);
            }
        }
        return found;
    }

    /*
     * WorldGuard regions follow their mine. Changing a mine's name or regions updates its WorldGuard regions, as long as
     * some were created for it before.
     */

    @Override
    public void changed(Mine mine, MineDefinition before)
    {
        follow(mine, before);
    }

    @Override
    public void renamed(Mine mine, MineDefinition before)
    {
        follow(mine, before);
    }

    @Override
    public void deleted(MineDefinition definition)
    {
        remove(definition);
    }

    private void follow(Mine mine, MineDefinition before)
    {
        // This comparison relies on Map equality of the region maps. A change that touches neither
        // the name nor the regions leaves WorldGuard alone.
        if (before.name().equals(mine.name()) && before.regions().equals(mine.definition().regions()))
        {
            return;
        }
        // The check uses the old ids, because regions created under the old name have not been
        // renamed yet.
        if (existing(before).isEmpty())
        {
            return; // never created regions: nothing is tracking this mine, so there is nothing to follow
        }
        // apply() copies the old regions' settings and only then drops the old regions that weren't carried over, so
        // nothing set on them in WorldGuard is lost.
        try
        {
            apply(mine, before);
        }
        catch (CompiledMine.CompileException e)
        {
            // apply compiles before touching WorldGuard, so on failure the old regions stay
            // exactly as they were.
            plugin.getLogger().warning("Couldn't update the WorldGuard regions of mine " + mine.name() + ": "
                + String.join("; ", e.problems()));
        }
    }

    /** Reuses the old regions' settings where any exist, else the configured defaults; removes old regions not kept. */
    private Result apply(Mine mine, MineDefinition before) throws CompiledMine.CompileException
    {
        // Compiling first lets a CompileException escape before any region is read, added or
        // removed.
        CompiledMine compiled = plugin.getResetter().compile(mine);

        Map<String, ProtectedRegion> old = new LinkedHashMap<>();
        Map<String, RegionManager> oldManagers = new LinkedHashMap<>();
        // If the same id exists in several worlds, later managers overwrite earlier ones in both
        // maps, so only the last world's region is tracked.
        for (String id : ids(before))
        {
            for (RegionManager manager : managers())
            {
                ProtectedRegion region = manager.getRegion(id);
                if (region != null)
                {
                    old.put(id, region);
                    oldManagers.put(id, manager);
                }
            }
        }

        // The template is the first old region found, in the definition's region order, since
        // LinkedHashMap keeps insertion order.
        ProtectedRegion template = old.values().stream().findFirst().orElse(null);
        List<String> created = new ArrayList<>();
        List<String> updated = new ArrayList<>();
        List<String> kept = new ArrayList<>();
        for (CompiledMine.CompiledRegion region : compiled.regions().values())
        {
            String id = id(mine.name(), region.name());
            // On a rename from Gold to Iron, region main gets id catamines_iron_main and looks up
            // its settings under catamines_gold_main.
            String oldId = id(before.name(), region.name());
            RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer().get(region.world());
            if (manager == null)
            {
                continue; // the world has no region storage
            }

            ProtectedRegion shaped = shape(id, region.region());
            ProtectedRegion previous = old.get(oldId); // the same region under its old name
            if (previous == null)
            {
                // A region that already bears the new id in the target world, with no old
                // counterpart, is treated as an update, and its settings are reused.
                previous = manager.getRegion(id);
            }
            if (previous != null)
            {
                shaped.copyFrom(previous);
                updated.add(id);
            }
            else if (template != null)
            {
                shaped.copyFrom(template); // a new region takes the settings of the mine's other regions
                created.add(id);
            }
            else
            {
                configure(shaped);
                created.add(id);
            }
            // addRegion replaces any region with the same id in this manager, which is how an
            // update takes the new shape.
            manager.addRegion(shaped);
            save(manager);
            // A key is made of the manager name and the id, so an old region counts as kept only
            // if it sits in the same world under the same id.
            kept.add(manager.getName() + "/" + id);
        }

        // Old regions that weren't replaced above belong to nothing any more and are removed.
        old.forEach((id, region) -> {
            RegionManager manager = oldManagers.get(id);
            // After the rename above, world/catamines_gold_main is not in kept, so the old region
            // is removed once its settings have been copied. A region whose world has no manager
            // is also not kept, so its old region is removed too.
            if (!kept.contains(manager.getName() + "/" + id))
            {
                manager.removeRegion(id);
                save(manager);
            }
        });
        return new Result(created, updated);
    }

    /**
     * Shapes one WorldGuard region like a compiled CataMines region: a polygonal selection becomes a polygonal region,
     * anything else a cuboid of its bounds.
     */
    private static ProtectedRegion shape(String id, Region region)
    {
        if (region instanceof Polygonal2DRegion polygon)
        {
            List<BlockVector2> points = new ArrayList<>(polygon.getPoints());
            // Keeps the polygon's own vertical extent instead of stretching it to the world
            // height.
            return new ProtectedPolygonalRegion(id, points, polygon.getMinimumY(), polygon.getMaximumY());
        }
        // Any other selection type covers its whole bounding box, so a cylinder becomes the cuboid
        // around it.
        return new ProtectedCuboidRegion(id, region.getMinimumPoint(), region.getMaximumPoint());
    }

    /** The settings a region created here starts from — the config's priority and flags. */
    private void configure(ProtectedRegion region)
    {
        // If the config has no priority value, 10 is used.
        region.setPriority(plugin.getConfig().getInt("worldguard.priority", 10));

        // A missing or non-section flags entry leaves the region with only its priority.
        if (!(plugin.getConfig().get("worldguard.flags") instanceof ConfigurationSection flags))
        {
            return;
        }
        for (String name : flags.getKeys(false))
        {
            // Unknown flag names are logged and skipped, and the remaining flags are still
            // applied.
            Flag<?> flag = WorldGuard.getInstance().getFlagRegistry().get(name);
            if (flag == null)
            {
                plugin.getLogger().warning("config.yml worldguard.flags: WorldGuard has no flag " + name);
                continue;
            }
            // Each configured value is turned into text and parsed the way WorldGuard parses
            // command input.
            setFlag(region, flag, String.valueOf(flags.get(name)));
        }
    }

    private <T> void setFlag(ProtectedRegion region, Flag<T> flag, String input)
    {
        try
        {
            // The context carries the region, as some flag parsers need it. Invalid input leaves
            // that flag unset and logs the parser's message.
            T value = flag.parseInput(FlagContext.create().setInput(input).setObject("region", region).build());
            region.setFlag(flag, value);
        }
        catch (InvalidFlagFormat e)
        {
            plugin.getLogger().warning("config.yml worldguard.flags." + flag.getName() + ": " + e.getMessage());
        }
    }

    /** The ids a definition's regions bear. */
    private static List<String> ids(MineDefinition definition)
    {
        // There is one id per region key of the definition, whether or not that region still
        // compiles.
        return definition.regions().keySet().stream()
            .map(region -> id(definition.name(), region))
            .toList();
    }

    /** The named WorldGuard region, or {@code null} if no loaded world has it. */
    private static @Nullable ProtectedRegion find(String id)
    {
        for (RegionManager manager : managers())
        {
            ProtectedRegion region = manager.getRegion(id);
            if (region != null)
            {
                return region;
            }
        }
        return null;
    }

    private static List<RegionManager> managers()
    {
        // Only loaded worlds are returned, so regions in unloaded worlds are neither found nor
        // removed by this class.
        return WorldGuard.getInstance().getPlatform().getRegionContainer().getLoaded();
    }

    /** Saves a manager's regions, logging a warning if that fails. */
    private void save(RegionManager manager)
    {
        try
        {
            // If saving fails, the change stays in memory only.
            manager.saveChanges();
        }
        catch (StorageException e)
        {
            plugin.getLogger().log(Level.WARNING, "Couldn't save the WorldGuard regions of " + manager.getName(), e);
        }
    }
}
