/*
 * Converts a CataMines 2 mine YAML text into a MineDefinition, together with notes on settings
 * that were changed or dropped along the way. migrate parses the text through root, builds one
 * cuboid region, then one step and one variant from the weighted composition, with drops resolved
 * by the caller's item function. It then derives reset conditions and MineSettings from the old
 * reset, teleport and warn keys. isV2 uses the same root check, so any text isV2 accepts gets past
 * migrate's first check.
 */
package me.evsalix.catamines.model.yaml;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import me.evsalix.catamines.model.BlockEntry;
import me.evsalix.catamines.model.BlocksLeft;
import me.evsalix.catamines.model.Drops;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.MineSettings;
import me.evsalix.catamines.model.RegionDefinition;
import me.evsalix.catamines.model.ResetConditions;
import me.evsalix.catamines.model.RollMode;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.model.Triggers;
import me.evsalix.catamines.model.Variant;

import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Reads a CataMines 2 mine ({@code Mine:} section, no {@code format-version}) into a {@link MineDefinition}.
 * Loot table items are resolved through the {@code item} function the caller passes
 * {@code (item stack, itemName)} -> {@link Item}.
 */
public final class V2Migrator {

    /**
     * Result of the caller's item function for one loot stack: the item reference to store and how
     * many of it drop.
     */
    public record Item(String item, int amount) {}

    /**
     * The converted mine plus plain-English notes for the user about everything that could not be
     * carried over unchanged.
     */
    public record Result(MineDefinition definition, List<String> notes) {}

    /**
     * Key shared by the single region, the single variant and its single step of every converted
     * mine.
     */
    static final String MAIN = "main";
    private static final double ALL_PLAYERS = 100_000;

    private V2Migrator() {}

    /** True when a file is CataMines 2: a "Mine" section with no "format-version". */
    public static boolean isV2(String yaml) {
        // Unparseable YAML counts as not CataMines 2, because root swallows the parse error.
        return root(yaml) != null;
    }

    @Nullable
    private static Map<?, ?> root(String yaml) {
        Object loaded;
        try {
            // SafeConstructor only builds standard maps, lists, strings, numbers and booleans, so
            // the instanceof checks below see plain Java types.
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(yaml);
        } catch (RuntimeException invalidYaml) {
            return null;
        }
        // All three must hold: the document is a map, "Mine" is itself a map, and there is no
        // "format-version" key.
        if (loaded instanceof Map<?, ?> map && map.get("Mine") instanceof Map<?, ?> mine && !map.containsKey("format-version")) {
            return mine;
        }
        return null;
    }

    public static Result migrate(String yaml, String fileName,
                                 BiFunction<Map<?, ?>, String, Item> item)
            throws MineFormatException {
        Map<?, ?> mine = root(yaml);
        if (mine == null) {
            throw new MineFormatException(fileName + ".yml", List.of("isn't a CataMines 2 mine file"));
        }
        List<String> notes = new ArrayList<>();

        // A region is the one thing without a default; every other missing key falls back or
        // becomes a note.
        RegionDefinition.Cuboid region = region(mine.get("region"));
        if (region == null) {
            throw new MineFormatException(fileName + ".yml", List.of(
                    "this CataMines 2 mine has no region, so it can't be converted. "
                            + "Delete the file and create the mine again with /cm create"));
        }

        // composition -> weighted pool; the same block listed twice adds up its chances.
        Map<String, BlockEntry> composition = new LinkedHashMap<>();
        if (mine.get("composition") instanceof List<?> list) {
            for (Object raw : list) {
                if (!(raw instanceof Map<?, ?> block) || !(block.get("block") instanceof String type)) {
                    continue;
                }
                // Lowercases the type and strips a leading "minecraft:", e.g. "MINECRAFT:Stone"
                // becomes "stone", so differently written duplicates merge.
                String blockId = type.toLowerCase().startsWith("minecraft:") ? type.toLowerCase().substring("minecraft:".length()) : type.toLowerCase();
                // A missing or non-numeric chance reads as 0 and the block is skipped with a note.
                double chance = number(block.get("chance"), 0);
                if (chance <= 0) {
                    notes.add("left out " + blockId + ": its chance was 0");
                    continue;
                }
                // Drops are resolved for every occurrence, but only the first occurrence's are
                // kept; e.g. stone 30 then stone 20 gives one entry of weight 50 with the first
                // entry's drops.
                Drops drops = drops(block, blockId, fileName, item, notes);
                BlockEntry previous = composition.get(blockId);
                composition.put(blockId, previous == null
                        ? new BlockEntry(blockId, chance, Triggers.NONE, drops)
                        : previous.withWeight(previous.weight() + chance));
            }
        }
        // An empty pool still converts; the user is told how to add blocks.
        if (composition.isEmpty()) {
            notes.add("it had no blocks; add some with /cm set " + fileName + " <block> <weight>");
        }
        // Keep per-state odds: a type appearing twice can only be distinguished by state.
        Map<String, Long> perType = composition.keySet().stream()
                .collect(Collectors.groupingBy(V2Migrator::typeOf, Collectors.counting()));
        // perType counts distinct keys per base type: "oak_log[axis=x]" and "oak_log[axis=y]" both
        // count toward oak_log (2), so both match by states, while a lone "stone" keeps the
        // default matching.
        List<BlockEntry> blocks = composition.values().stream()
                .map(entry -> perType.get(typeOf(entry.block())) > 1 ? entry.withMatchBy(BlockEntry.MatchBy.STATES) : entry)
                .toList();

        // replaceMode true maps to refilling only air; anything else, including a missing key,
        // refills everything.
        Step step = new Step(MAIN,
                new Step.Blocks(blocks),
                Step.DEFAULT_CHANCE,
                bool(mine.get("replaceMode")) ? Step.Refill.AIR : Step.Refill.ALL,
                Triggers.NONE);
        Variant variant = new Variant(Variant.DEFAULT_WEIGHT, List.of(step), RollMode.ALL,
                Triggers.NONE);

        // A missing or non-string resetMode counts as TIME.
        String resetMode = mine.get("resetMode") instanceof String s ? s.toUpperCase() : "TIME";
        long resetDelay = (long) number(mine.get("resetDelay"), 0);
        double resetPercentage = number(mine.get("resetPercentage"), 0);

        Duration timer = null;
        BlocksLeft remaining = null;
        // Every mode except PERCENTAGE gets a timer when the delay is positive; e.g. TIME with
        // resetDelay 300 gives a 300 second timer.
        if (!resetMode.equals("PERCENTAGE") && resetDelay > 0) {
            timer = Duration.ofSeconds(resetDelay);
        }
        // Every mode except TIME, including unknown ones, gets a blocks-left condition: 25 becomes
        // percent(25), 0 or less becomes blocks(0), and 100 or more only adds a note.
        if (!resetMode.equals("TIME")) {
            if (resetPercentage > 0 && resetPercentage < 100) {
                remaining = BlocksLeft.percent(resetPercentage);
            } else if (resetPercentage <= 0) {
                remaining = BlocksLeft.blocks(0);
            } else {
                notes.add("its reset percentage " + resetPercentage + "% isn't possible anymore; set one with /cm remaining");
            }
        }
        ResetConditions reset = new ResetConditions(timer, remaining);
        // A stopped mine gets no automatic resets.
        if (bool(mine.get("isStopped")) && (timer != null || remaining != null)) {
            notes.add("it was stopped, so it doesn't reset on its own now (it used to: "
                    + describe(timer, remaining) + ")");
            reset = ResetConditions.NONE;
        }

        MineSettings settings = settings(mine, timer, resetPercentage, notes);
        if (mine.get("teleportLocation") instanceof Map<?, ?>) {
            notes.add("its own teleport location wasn't taken over: /cm teleport goes to the top of the mine");
        }
        // A missing or blank name falls back to the file name.
        String displayName = mine.get("name") instanceof String name && !name.isBlank() ? name : fileName;

        MineDefinition definition = new MineDefinition(
                fileName, displayName, Map.of(MAIN, region), Map.of(MAIN, variant),
                RollMode.WEIGHTED, reset, Triggers.NONE, settings);
        return new Result(definition, notes);
    }

    @Nullable
    private static RegionDefinition.Cuboid region(Object raw) {
        // Both corners must be maps, otherwise migrate rejects the file.
        if (!(raw instanceof Map<?, ?> region) || !(region.get("p1") instanceof Map<?, ?> p1) || !(region.get("p2") instanceof Map<?, ?> p2)) {
            return null;
        }
        // The region-level world wins; the first corner's world is the fallback.
        Object world = region.get("world") != null ? region.get("world") : p1.get("world");
        if (world == null) {
            return null;
        }
        int[] a = point(p1);
        int[] b = point(p2);
        if (a == null || b == null) {
            return null;
        }
        // Corners are normalised per axis: p1 (10,5,-3) and p2 (2,8,4) give min (2,5,-3) and max
        // (10,8,4).
        return new RegionDefinition.Cuboid(String.valueOf(world),
                new RegionDefinition.Vec3(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2])),
                new RegionDefinition.Vec3(Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2])));
    }

    private static int @Nullable [] point(Map<?, ?> location) {
        if (!(location.get("x") instanceof Number x) || !(location.get("y") instanceof Number y) || !(location.get("z") instanceof Number z)) {
            return null;
        }
        // floor rather than a cast, so -0.5 becomes block -1 instead of 0.
        return new int[]{(int) Math.floor(x.doubleValue()), (int) Math.floor(y.doubleValue()), (int) Math.floor(z.doubleValue())};
    }

    private static Drops drops(Map<?, ?> block, String blockId, String fileName,
                               BiFunction<Map<?, ?>, String, Item> item, List<String> notes) {
        // No lootTable list, or an empty one, means the block keeps its default drops.
        if (!(block.get("lootTable") instanceof List<?> loot) || loot.isEmpty()) {
            return Drops.NONE;
        }
        List<Drops.Item> items = new ArrayList<>();
        for (Object raw : loot) {
            if (!(raw instanceof Map<?, ?> entry) || !(entry.get("item") instanceof Map<?, ?> stack)) {
                continue;
            }
            // A missing chance means 100; non-positive chances are skipped and values above 100
            // are capped below.
            double chance = number(entry.get("chance"), Drops.Item.DEFAULT_CHANCE);
            if (chance <= 0) {
                continue;
            }
            Item resolved;
            try {
                // The identifier is file_block_n with anything outside a-z, 0-9, _ and - turned
                // into _, e.g. "Gold Mine" and "stone[x=1]" give "gold_mine_stone_x_1__1"; n
                // counts only items kept so far.
                resolved = item.apply(stack,
                        (fileName + "_" + blockId + "_" + (items.size() + 1)).toLowerCase().replaceAll("[^a-z0-9_-]", "_"));
            } catch (RuntimeException unavailable) {
                // Any runtime failure of the resolver, such as plainItem's "unknown item", drops
                // that one item and records why.
                notes.add("left out a drop of " + blockId + ": " + unavailable.getMessage());
                continue;
            }
            // At most 100 stacks of 64 per drop.
            int amount = Math.clamp(resolved.amount(), 1, 64 * 100);
            items.add(new Drops.Item(resolved.item(), amount, amount, Math.min(chance, 100), bool(entry.get("fortune")), List.of()));
        }
        // addLootTable true with no converted items leaves Drops.NONE; otherwise the first Drops
        // argument is the negation of addLootTable.
        boolean includeVanilla = bool(block.get("addLootTable"));
        if (items.isEmpty() && includeVanilla) {
            return Drops.NONE;
        }
        return new Drops(!includeVanilla, items);
    }

    private static MineSettings settings(Map<?, ?> mine, @Nullable Duration timer, double percentage, List<String> notes) {
        MineSettings.ResetTeleport resetTeleport = MineSettings.ResetTeleport.NONE;
        MineSettings.Position resetPosition = null;
        // teleportPlayers gives TOP; a usable reset location upgrades it to LOCATION, and a
        // missing or incomplete one keeps TOP with a note.
        if (bool(mine.get("teleportPlayers"))) {
            resetTeleport = MineSettings.ResetTeleport.TOP;
            if (bool(mine.get("teleportPlayersToResetLocation"))) {
                resetPosition = position(mine.get("teleportResetLocation"));
                if (resetPosition != null) {
                    resetTeleport = MineSettings.ResetTeleport.LOCATION;
                } else {
                    notes.add("its reset teleport location was missing; players go to the top of the mine");
                }
            }
        }

        // Global warnings become an unbounded range within the mine's world.
        Map<?, ?> warn = mine.get("warn") instanceof Map<?, ?> w ? w : Map.of();
        boolean chat = bool(warn.get("enableWarn"));
        boolean hotbar = bool(warn.get("warnHotbar"));
        boolean warnGlobal = bool(warn.get("warnGlobal"));
        // Global warnings use ALL_PLAYERS as the distance instead of warnDistance.
        double warnDistance = warnGlobal ? ALL_PLAYERS : number(warn.get("warnDistance"), 5);
        if (warnGlobal && (chat || hotbar)) {
            notes.add("its messages went to all players; now they go to all players in the mine's world");
        }
        List<Duration> seconds = null;
        if (warn.get("warnSeconds") instanceof List<?> list) {
            // A descending TreeSet drops duplicates and non-positive values: [10, 60, 10, 0, 30]
            // becomes 60, 30, 10 seconds.
            TreeSet<Long> times = new TreeSet<>(Comparator.reverseOrder());
            for (Object s : list) {
                if (s instanceof Number n && n.longValue() > 0) {
                    times.add(n.longValue());
                }
            }
            if (!times.isEmpty()) {
                seconds = times.stream().map(Duration::ofSeconds).toList();
            }
        }

        String resetMessage = text(warn.get("warnMessage"), percentage);
        String resetActionbar = text(warn.get("resetMessage"), percentage);
        // The hotbar message "&a%seconds%" is treated as unset, so null is passed.
        String countdownActionbar = warn.get("warnHotbarMessage") instanceof String s && !s.equals("&a%seconds%")
                ? text(s, percentage) : null;

        List<String> breakRequires = null;
        // Fractional levels are truncated by the cast; only a positive level adds a break
        // requirement.
        long minEfficiency = (long) number(mine.get("minEfficiencyLvl"), 0);
        if (minEfficiency > 0) {
            breakRequires = List.of("enchant{e=efficiency, min=" + minEfficiency + "}");
        }

        // Warning seconds are passed only when chat warnings are on; chat is also passed a second
        // time.
        return new MineSettings(resetTeleport, resetPosition, null, breakRequires, null,
                chat, chat ? seconds : null, chat,
                hotbar ? MineSettings.Countdown.ACTIONBAR : MineSettings.Countdown.NONE,
                warnDistance,
                resetMessage, resetActionbar,
                countdownActionbar, null,
                null);
    }

    /**
     * A world plus numeric x, y and z are required; yaw and pitch fall back to 0.
     */
    private static MineSettings.@Nullable Position position(Object raw) {
        if (!(raw instanceof Map<?, ?> location) || location.get("world") == null) {
            return null;
        }
        if (!(location.get("x") instanceof Number x) || !(location.get("y") instanceof Number y) || !(location.get("z") instanceof Number z)) {
            return null;
        }
        return new MineSettings.Position(String.valueOf(location.get("world")),
                x.doubleValue(), y.doubleValue(), z.doubleValue(),
                (float) number(location.get("yaw"), 0), (float) number(location.get("pitch"), 0));
    }

    /** 2.x message placeholders -> the new tokens; "default"/blank keeps the built-in message. */
    @Nullable
    static String text(Object raw, double resetPercentage) {
        // A non-string, blank or "default" message returns null.
        if (!(raw instanceof String s) || s.isBlank() || s.equalsIgnoreCase("default")) {
            return null;
        }
        // Order matters: "%seconds% %time%" must become <time-long> before the lone %seconds%
        // rule, and any remaining %time% is removed with its leading whitespace, so "in %seconds%
        // %time%" gives "in <time-long>".
        return s.replace("/n", "<newline>")
                .replaceAll("(?i)%seconds%\\s*%(formattedtime|time)%", "<time-long>")
                .replaceAll("(?i)%(formattedseconds|seconds)%", "<time>")
                .replaceAll("(?i)\\s*%(formattedtime|time)%", "")
                .replaceAll("(?i)%mine%", "<mine>")
                .replaceAll("(?i)%cm%", "<prefix>")
                .replaceAll("(?i)%remainingblocksper%", "<mine.remaining-percent>")
                .replaceAll("(?i)%resetpercentage%", MineWriter.percent(resetPercentage).replace("%", ""));
    }

    /**
     * Joins the active conditions with ", ", e.g. "every …, at … blocks left", for the
     * stopped-mine note.
     */
    private static String describe(@Nullable Duration timer, @Nullable BlocksLeft remaining) {
        List<String> parts = new ArrayList<>();
        if (timer != null) {
            parts.add("every " + Durations.format(timer));
        }
        if (remaining != null) {
            parts.add("at " + remaining + " blocks left");
        }
        return String.join(", ", parts);
    }

    /** The block type without its state properties (type[facing=north,...]). */
    private static String typeOf(String block) {
        // e.g. "oak_log[axis=y]" gives "oak_log"; a block without brackets is returned unchanged.
        int properties = block.indexOf('[');
        return properties < 0 ? block : block.substring(0, properties);
    }

    private static boolean bool(Object value) {
        // Only a real Boolean true counts; the string "true" or a missing key is false.
        return Boolean.TRUE.equals(value);
    }

    private static double number(Object value, double fallback) {
        // Any non-number, including null, yields the fallback.
        return value instanceof Number n ? n.doubleValue() : fallback;
    }

    /**
     * The built-in item reader: {@code type}/{@code id},
     * {@code amount}/{@code count}, no item resolvers.
     */
    public static Item plainItem(Map<?, ?> stack, String identifier) {
        // type is preferred over id; when neither exists the thrown exception becomes a note in
        // drops. The identifier argument is not used here.
        Object type = stack.get("type") != null ? stack.get("type") : stack.get("id");
        if (type == null) {
            throw new IllegalArgumentException("unknown item");
        }
        String id = String.valueOf(type).toLowerCase();
        if (id.startsWith("minecraft:")) {
            id = id.substring("minecraft:".length());
        }
        Object amount = stack.get("amount") != null ? stack.get("amount") : stack.get("count");
        // amount is preferred over count, defaulting to 1; fractional values are truncated, e.g.
        // 2.7 becomes 2.
        return new Item(id, (int) number(amount, 1));
    }
}
