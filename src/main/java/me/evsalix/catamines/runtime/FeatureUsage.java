/*
 * Scans mine definitions for optional features and collects a sorted set of feature labels. It
 * descends from each mine into its regions, variants, steps, block entries and drop items. The
 * triggers at every level go through one helper, which marks rules and, by a prefix check on
 * action lines, variables. A separate helper sorts a mine count into a range label.
 */
package me.evsalix.catamines.runtime;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import me.evsalix.catamines.model.BlockEntry;
import me.evsalix.catamines.model.Drops;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.RegionDefinition;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.model.Triggers;
import me.evsalix.catamines.model.Variant;

/**
 * Names of the optional features a set of mines uses, plus a coarse grouping of the mine count.
 */
public final class FeatureUsage {

    /**
     * These strings are the values put into the returned set, so changing one changes what callers
     * see.
     */
    public static final String VARIANTS = "Variants";
    public static final String RULES = "Rules";
    public static final String DROPS = "Custom drops";
    public static final String BLOCK_HEALTH = "Hardness or hits";
    public static final String SCHEMATICS = "Schematics";
    public static final String PATTERNS = "Patterns";
    public static final String BREAK_REQUIREMENTS = "Break requirements";
    public static final String VARIABLES = "Variables";

    private FeatureUsage() {
    }

    public static Set<String> of(Collection<MineDefinition> mines) {
        // The TreeSet keeps labels sorted and holds each feature once, however many mines use it.
        Set<String> used = new TreeSet<>();
        for (MineDefinition mine : mines) {
            // Only two or more variants count as using variants.
            if (mine.variants().size() > 1) {
                used.add(VARIANTS);
            }
            if (!mine.settings().breakRequiresOrEmpty().isEmpty()) {
                used.add(BREAK_REQUIREMENTS);
            }
            for (RegionDefinition region : mine.regions().values()) {
                if (region instanceof RegionDefinition.Schematic) {
                    used.add(SCHEMATICS);
                }
            }
            triggers(mine.triggers(), used);
            for (Variant variant : mine.variants().values()) {
                triggers(variant.triggers(), used);
                for (Step step : variant.steps()) {
                    triggers(step.triggers(), used);
                    // A schematic step is a schematic use, but not a pattern use.
                    switch (step.content()) {
                        case Step.Pattern ignored -> used.add(PATTERNS);
                        case Step.Schematic ignored -> used.add(SCHEMATICS);
                        case Step.Blocks blocks -> {
                            for (BlockEntry entry : blocks.entries()) {
                                entry(entry, used);
                            }
                        }
                    }
                }
            }
        }
        return used;
    }

    private static void entry(BlockEntry entry, Set<String> used) {
        triggers(entry.triggers(), used);
        // Hardness 1.0 with one hit is the baseline; any other pair, such as hardness 2.0 or hits
        // 3, counts as block health.
        if (entry.hardness() != 1.0 || entry.hits() != 1) {
            used.add(BLOCK_HEALTH);
        }
        if (!entry.drops().isEmpty()) {
            used.add(DROPS);
            // Drop items can carry their own triggers, and these are checked only when the entry
            // has drops.
            for (Drops.Item item : entry.drops().items()) {
                triggers(item.triggers(), used);
            }
        }
    }

    /** Any non-empty trigger set counts as rules; variable actions in them count as variables. */
    private static void triggers(Triggers triggers, Set<String> used) {
        if (triggers.isEmpty()) {
            return;
        }
        used.add(RULES);
        for (List<Triggers.Rule> rules : triggers.rules().values()) {
            for (Triggers.Rule rule : rules) {
                if (usesVariables(rule.actions()) || usesVariables(rule.elseActions())) {
                    used.add(VARIABLES);
                }
            }
        }
    }

    private static boolean usesVariables(List<String> actions) {
        for (String action : actions) {
            // Matching is by prefix after stripping and lower-casing, so "  SetVar x" and the
            // aliases setvariable, unsetvar and variableadd all count.
            String line = action.strip().toLowerCase(Locale.ROOT);
            if (line.startsWith("setvar") || line.startsWith("addvar") || line.startsWith("delvar")
                    || line.startsWith("unsetvar") || line.startsWith("variableadd")) {
                return true;
            }
        }
        return false;
    }

    public static String countRange(int mines) {
        // Zero and negative counts give "0" and one gives "1"; for example, 7 gives "6-10" and 51
        // gives "50+".
        if (mines <= 1) return String.valueOf(Math.max(mines, 0));
        if (mines <= 5) return "2-5";
        if (mines <= 10) return "6-10";
        if (mines <= 25) return "11-25";
        if (mines <= 50) return "26-50";
        return "50+";
    }
}
