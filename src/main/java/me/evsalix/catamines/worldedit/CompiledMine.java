/*
 * Turns a mine definition into WorldEdit objects that are ready to use, and answers location
 * queries against them. compile first resolves each region in a loaded world. Schematic regions
 * are read from disk and placed by their origin and rotation. It then builds one CompiledStep per
 * variant step, keyed by variant name and step index, and then compiles the rules, the break
 * conditions and the reset teleport location. Problems from every stage go into one list, and
 * compile throws a single CompileException that holds them all instead of stopping at the first.
 */
package me.evsalix.catamines.worldedit;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.function.pattern.Pattern;
import com.sk89q.worldedit.function.pattern.RandomPattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.World;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import me.evsalix.catamines.engine.ResetPlan;
import me.evsalix.catamines.model.BlockEntry;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.MineSettings;
import me.evsalix.catamines.model.RegionDefinition;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.rules.CompiledRule;
import me.evsalix.catamines.rules.CompiledRules;
import me.evsalix.catamines.rules.RuleRegistry;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.jetbrains.annotations.Nullable;

public final class CompiledMine {

    /**
     * schematic, transform, origin and shape are set only for schematic regions, and all four are
     * null for the other shapes. shape holds the world positions of the schematic's non-air
     * blocks, while region is their bounding cuboid.
     */
    public record CompiledRegion(
            String name,
            World world,
            Region region,
            @Nullable Clipboard schematic,
            @Nullable AffineTransform transform,
            @Nullable BlockVector3 origin,
            @Nullable Set<BlockVector3> shape) {

        /**
         * Worlds are compared by name. The location's coordinates are turned into block
         * coordinates before the test, so any point inside a block counts. A location with no
         * world is never contained.
         */
        public boolean contains(Location location) {
            return location.getWorld() != null
                    && location.getWorld().getName().equals(world.getName())
                    && region.contains(BlockVector3.at(location.getBlockX(), location.getBlockY(), location.getBlockZ()));
        }
    }

    /**
     * pattern is null for schematic pastes, for a block list with no entries, and when pattern
     * parsing failed.
     */
    public record CompiledStep(
            CompiledRegion region,
            @Nullable Pattern pattern,
            Step.Refill refill,
            boolean paste) {

        /**
         * A Blocks step with an empty entry list has neither a paste nor a pattern, so it places
         * nothing.
         */
        public boolean places() {
            return paste || pattern != null;
        }

        /**
         * A paste walks the whole pasted bounds. A pattern step on a schematic region walks only
         * the schematic's non-air shape, so it fills the schematic's silhouette. Other regions
         * have no shape and walk the full region.
         */
        public Iterable<BlockVector3> positions() {
            return paste || region.shape() == null ? region.region() : region.shape();
        }
    }

    private final MineDefinition definition;
    private final Map<String, CompiledRegion> regions;
    /**
     * Keyed by variant name plus the step's index in that variant's list. A step whose region name
     * has no compiled entry is absent, and step(ref) then returns empty.
     */
    private final Map<ResetPlan.StepRef, CompiledStep> steps;
    private final CompiledRules rules;
    private final List<CompiledRule.Condition> breakRequires;
    private final @Nullable Location resetTeleportLocation;

    private CompiledMine(MineDefinition definition, Map<String, CompiledRegion> regions,
                         Map<ResetPlan.StepRef, CompiledStep> steps, CompiledRules rules,
                         List<CompiledRule.Condition> breakRequires, @Nullable Location resetTeleportLocation) {
        this.definition = definition;
        this.regions = regions;
        this.steps = steps;
        this.rules = rules;
        this.breakRequires = breakRequires;
        this.resetTeleportLocation = resetTeleportLocation;
    }

    public MineDefinition definition() {
        return definition;
    }

    public CompiledRules rules() {
        return rules;
    }

    public List<CompiledRule.Condition> breakRequires() {
        return breakRequires;
    }

    /**
     * Returns a copy, so callers can change the returned Location without altering the stored one.
     */
    public @Nullable Location resetTeleportLocation() {
        return resetTeleportLocation == null ? null : resetTeleportLocation.clone();
    }

    public Map<String, CompiledRegion> regions() {
        return regions;
    }

    public Optional<CompiledStep> step(ResetPlan.StepRef ref) {
        return Optional.ofNullable(steps.get(ref));
    }

    public boolean contains(Location location) {
        for (CompiledRegion region : regions.values()) {
            if (region.contains(location)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses each region's bounding box widened by distance, so it is looser than contains for
     * non-cuboid shapes. The +1 on the max side covers the far block's full width: with min.x 0,
     * max.x 9 and distance 2, x passes from -2 to 12. Regions in other worlds are skipped.
     */
    public boolean isNear(Location location, double distance) {
        if (location.getWorld() == null) return false;
        for (CompiledRegion region : regions.values()) {
            if (!region.world().getName().equals(location.getWorld().getName())) continue;
            var min = region.region().getMinimumPoint();
            var max = region.region().getMaximumPoint();
            if (location.getX() >= min.x() - distance && location.getX() <= max.x() + 1 + distance
                    && location.getY() >= min.y() - distance && location.getY() <= max.y() + 1 + distance
                    && location.getZ() >= min.z() - distance && location.getZ() <= max.z() + 1 + distance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs at least one region, because iterator().next() throws when there is none. Only regions
     * in the first region's world are merged. Integer division rounds the middle down to a block,
     * and +0.5 centres the point in that block: min.x 0 and max.x 10 give 5.5. y is one above the
     * highest block.
     */
    public Location topCenter() {
        World world = regions.values().iterator().next().world();
        BlockVector3 min = null, max = null;
        for (CompiledRegion region : regions.values()) {
            if (!region.world().getName().equals(world.getName())) continue;
            min = min == null ? region.region().getMinimumPoint() : min.getMinimum(region.region().getMinimumPoint());
            max = max == null ? region.region().getMaximumPoint() : max.getMaximum(region.region().getMaximumPoint());
        }
        return new Location(BukkitAdapter.adapt(world),
                (min.x() + max.x()) / 2 + 0.5, max.y() + 1, (min.z() + max.z()) / 2 + 0.5);
    }

    /**
     * The message is the mine name followed by every problem joined with "; ". The list is held as
     * an immutable copy.
     */
    public static class CompileException extends Exception {
        private final List<String> problems;

        public CompileException(String mine, List<String> problems) {
            super(mine + ": " + String.join("; ", problems));
            this.problems = List.copyOf(problems);
        }

        public List<String> problems() {
            return problems;
        }
    }

    public static CompiledMine compile(MineDefinition mine, File schematicsDir, RuleRegistry ruleRegistry, Logger logger)
            throws CompileException {
        List<String> problems = new ArrayList<>();

        Map<String, CompiledRegion> regions = new LinkedHashMap<>();
        // A region whose world isn't loaded is reported and left out of the map. Steps that use it
        // are then skipped.
        mine.regions().forEach((name, definition) -> {
            String path = "regions." + name;
            org.bukkit.World bukkitWorld = Bukkit.getWorld(definition.world());
            if (bukkitWorld == null) {
                problems.add(path + ".world: world '" + definition.world() + "' isn't loaded");
                return;
            }
            World world = BukkitAdapter.adapt(bukkitWorld);
            if (definition instanceof RegionDefinition.Schematic schematic) {
                CompiledRegion compiled = schematic(name, schematic, world, schematicsDir, problems, path);
                if (compiled != null) {
                    regions.put(name, compiled);
                }
            } else {
                // Only non-schematic shapes reach Regions.toWorldEdit, which throws for schematic
                // definitions.
                regions.put(name, new CompiledRegion(name, world, Regions.toWorldEdit(definition, world),
                        null, null, null, null));
            }
        });

        Map<ResetPlan.StepRef, CompiledStep> steps = new HashMap<>();
        mine.variants().forEach((variantName, variant) -> {
            // i is used both in the problem path and in the StepRef key, so it must equal the
            // step's position in the variant list.
            for (int i = 0; i < variant.steps().size(); i++) {
                Step step = variant.steps().get(i);
                String path = "variants." + variantName + ".steps[" + i + "]";
                CompiledRegion region = regions.get(step.region());
                if (region == null) {
                    continue; // no compiled region: the step is skipped
                }
                Pattern pattern = pattern(step.content(), region.world(), problems, path);
                // Paste depends only on the content type. pattern() returns null for Schematic
                // content, so such steps place blocks through the paste alone.
                boolean paste = step.content() instanceof Step.Schematic;
                steps.put(new ResetPlan.StepRef(variantName, i),
                        new CompiledStep(region, pattern, step.refill(), paste));
            }
        });

        // The first region in definition order gives the default world, or null when no region
        // compiled.
        World defaultWorld = regions.values().stream().map(CompiledRegion::world).findFirst().orElse(null);
        // Rule compilation looks up region names through this lambda, which returns null for names
        // with no compiled region.
        CompiledRules rules = CompiledRules.compile(mine, ruleRegistry,
                region -> regions.containsKey(region) ? regions.get(region).world() : null,
                defaultWorld, logger, problems);

        List<CompiledRule.Condition> breakRequires = CompiledRules.compileConditions(
                mine.settings().breakRequiresOrEmpty(), "settings.break-requires", ruleRegistry, logger, problems);

        Location teleport = null;
        MineSettings.Position position = mine.settings().resetTeleportLocation();
        boolean toLocation = mine.settings().resetTeleport() == MineSettings.ResetTeleport.LOCATION;
        // In LOCATION mode a position with a loaded world is required. In every other mode
        // teleport stays null.
        if (toLocation && position == null) {
            problems.add("settings.reset-teleport-location: is required when reset-teleport is location");
        }
        if (toLocation && position != null) {
            org.bukkit.World world = Bukkit.getWorld(position.world());
            if (world == null) {
                problems.add("settings.reset-teleport-location.world: world '" + position.world() + "' isn't loaded");
            } else {
                teleport = new Location(world, position.x(), position.y(), position.z(), position.yaw(), position.pitch());
            }
        }

        // Every check above has run by this point, so the exception lists all problems at once.
        if (!problems.isEmpty()) {
            throw new CompileException(mine.name(), problems);
        }
        return new CompiledMine(mine, regions, steps, rules, breakRequires, teleport);
    }

    private static @Nullable Pattern pattern(Step.Content content, World world, List<String> problems, String path) {
        return switch (content) {
            case Step.Schematic ignored -> null;
            case Step.Blocks blocks -> {
                // An empty list yields a null pattern rather than an empty RandomPattern.
                if (blocks.entries().isEmpty()) {
                    yield null;
                }
                RandomPattern random = new RandomPattern();
                for (int i = 0; i < blocks.entries().size(); i++) {
                    BlockEntry entry = blocks.entries().get(i);
                    // Each entry is parsed on its own, so one bad block is reported with its index
                    // while the rest are still added. Any reported problem makes compile throw
                    // anyway.
                    try {
                        random.add(BaseBlockParser.parse(entry.block()), entry.weight());
                    } catch (InputParseException | IllegalArgumentException e) {
                        problems.add(path + ".blocks[" + i + "].block: '" + entry.block() + "' isn't a valid block ("
                                + e.getMessage() + ")");
                    }
                }
                yield random;
            }
            case Step.Pattern pattern -> {
                try {
                    yield parsePattern(pattern.pattern(), world);
                } catch (InputParseException | RuntimeException e) {
                    problems.add(path + ".pattern: '" + pattern.pattern() + "' isn't a valid pattern ("
                            + e.getMessage() + ")");
                    yield null;
                }
            }
        };
    }

    /**
     * The world is optional. Without one, the parser context has no world or extent set.
     */
    public static Pattern parsePattern(String pattern, @Nullable World world) throws InputParseException {
        ParserContext context = new ParserContext();
        if (world != null) {
            context.setWorld(world);
            context.setExtent(world);
        }
        context.setRestricted(false);
        context.setPreferringWildcard(false);
        return WorldEdit.getInstance().getPatternFactory().parseFromInput(pattern, context);
    }

    /** The mistake in a pattern string, or null when it parses. */
    @Nullable
    public static String patternProblem(String pattern, String worldName) {
        // An unloaded world is not an error here; the pattern is just parsed without world
        // context. If the exception has no message, its class name is returned instead.
        org.bukkit.World bukkitWorld = Bukkit.getWorld(worldName);
        try {
            parsePattern(pattern, bukkitWorld == null ? null : BukkitAdapter.adapt(bukkitWorld));
            return null;
        } catch (InputParseException | RuntimeException e) {
            return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
    }

    /**
     * The file path is resolved against schematicsDir. If the file is missing or has no known
     * clipboard format, a problem is reported and null is returned.
     */
    private static @Nullable CompiledRegion schematic(String name, RegionDefinition.Schematic definition, World world,
                                                     File schematicsDir, List<String> problems, String path) {
        File file = new File(schematicsDir, definition.file());
        ClipboardFormat format = ClipboardFormats.findByFile(file);
        if (!file.isFile() || format == null) {
            problems.add(path + ".file: '" + definition.file() + "' isn't a schematic in " + schematicsDir.getName() + "/");
            return null;
        }
        Clipboard clipboard;
        // try-with-resources closes the file and the reader after reading. A read failure becomes a
        // problem and not an exception.
        try (FileInputStream input = new FileInputStream(file); ClipboardReader reader = format.getReader(input)) {
            clipboard = reader.read();
        } catch (IOException | RuntimeException e) {
            problems.add(path + ".file: can't read '" + definition.file() + "': " + e.getMessage());
            return null;
        }
        BlockVector3 origin = Regions.vec(definition.origin());
        // The same transform and origin feed both the bounds and the shape, and both are stored on
        // the region.
        AffineTransform transform = new AffineTransform().rotateY(-definition.rotate());
        Region bounds = pastedBounds(clipboard, transform, origin, world);
        return new CompiledRegion(name, world, bounds, clipboard, transform, origin,
                shape(clipboard, transform, origin));
    }

    /**
     * Each non-air block is shifted so the clipboard origin sits at zero, rotated, turned into a
     * block point and moved to the configured origin. Example: clipboard origin (10,64,10), block
     * (12,64,10), no rotation and origin (100,70,100) give offset (2,0,0), so the block lands at
     * (102,70,100).
     */
    private static Set<BlockVector3> shape(Clipboard clipboard, AffineTransform transform, BlockVector3 origin) {
        Set<BlockVector3> shape = new HashSet<>();
        for (BlockVector3 position : clipboard.getRegion()) {
            if (clipboard.getBlock(position).getBlockType().getMaterial().isAir()) continue;
            shape.add(transform.apply(position.subtract(clipboard.getOrigin()).toVector3()).toBlockPoint().add(origin));
        }
        return Set.copyOf(shape);
    }

    /**
     * Only two opposite corners are transformed. A rotation can send the larger corner to the
     * smaller side, so both corners are sorted per axis with getMinimum and getMaximum before the
     * cuboid is built.
     */
    private static Region pastedBounds(Clipboard clipboard, AffineTransform transform, BlockVector3 origin, World world) {
        BlockVector3 min = clipboard.getMinimumPoint().subtract(clipboard.getOrigin());
        BlockVector3 max = clipboard.getMaximumPoint().subtract(clipboard.getOrigin());
        BlockVector3 corner1 = transform.apply(min.toVector3()).toBlockPoint().add(origin);
        BlockVector3 corner2 = transform.apply(max.toVector3()).toBlockPoint().add(origin);
        return new CuboidRegion(world, corner1.getMinimum(corner2), corner1.getMaximum(corner2));
    }
}
