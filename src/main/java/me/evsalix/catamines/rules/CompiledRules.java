/*
 * Compiles a mine definition's rules into maps keyed by trigger name at four scopes: the mine,
 * each variant, each step and each step's block entries, plus per-entry drops. compile walks
 * variants and steps in order and hands every rule to one Compiler record, which appends each
 * problem to a shared list. A rule is dropped as soon as compiling it grew that list. At runtime,
 * entry picks the first matching block entry in the order fixed at compile time, and forBlock and
 * forPlan concatenate rule lists from the narrowest scope to the broadest. Warning rules are read
 * only from the mine scope, indexed by their at seconds.
 */
package me.evsalix.catamines.rules;

import com.sk89q.worldedit.world.World;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Logger;

import me.evsalix.catamines.engine.ResetPlan;
import me.evsalix.catamines.engine.ResetPlan.StepRef;
import me.evsalix.catamines.model.BlockEntry;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.model.Triggers;
import me.evsalix.catamines.worldedit.BlockMatcher;

import org.jetbrains.annotations.Nullable;

/**
 * Every rule of a definition turned into ready-to-evaluate conditions, targeters and actions, with
 * every problem found along the way. A rule either compiles whole or is named in the report and
 * left out.
 */
public final class CompiledRules {

    /**
     * One {@code blocks:} entry as compiled: what it matches, the rules scoped to it, its drops,
     * its hardness and its hits.
     */
    public record Entry(
            BlockMatcher matcher,
            Map<String, List<CompiledRule>> rules,
            @Nullable CompiledDrops drops,
            double hardness,
            int hits) {
    }

    /** {@code trigger name -> rules} for the mine itself (warning is resolved per second from here). */
    private final Map<String, List<CompiledRule>> mine;

    /** {@code variant -> trigger name -> rules}. */
    private final Map<String, Map<String, List<CompiledRule>>> variants;

    /** {@code step -> trigger name -> rules}. */
    private final Map<StepRef, Map<String, List<CompiledRule>>> steps;

    /** Each step's {@code blocks:} entries, most specific first. */
    private final Map<StepRef, List<Entry>> entries;

    /** Which triggers appear anywhere at all. */
    private final Set<String> present;

    /** Whether any entry's hardness differs from 1. */
    private final boolean hasHardness;

    /**
     * Stores the four maps as given and derives present and hasHardness once, so has() and
     * hasHardness() cost a set lookup or a field read.
     */
    private CompiledRules(Map<String, List<CompiledRule>> mine,
            Map<String, Map<String, List<CompiledRule>>> variants,
            Map<StepRef, Map<String, List<CompiledRule>>> steps,
            Map<StepRef, List<Entry>> entries) {
        this.mine = mine;
        this.variants = variants;
        this.steps = steps;
        this.entries = entries;
        // Trigger names are gathered from all four scopes; since triggers() and putIfAny keep only
        // non-empty lists and maps, a name found here has at least one compiled rule behind it.
        Set<String> present = new java.util.HashSet<>(mine.keySet());
        variants.values().forEach(rules -> present.addAll(rules.keySet()));
        steps.values().forEach(rules -> present.addAll(rules.keySet()));
        entries.values().forEach(compiled -> compiled.forEach(
                entry -> present.addAll(entry.rules().keySet())));
        this.present = Set.copyOf(present);
        // Exact comparison with 1.0, so a single entry at 1.5 in any step of any variant sets this
        // to true.
        this.hasHardness = entries.values().stream()
                .flatMap(List::stream)
                .anyMatch(entry -> entry.hardness() != 1.0);
    }

    /** Whether any entry's hardness differs from 1. */
    public boolean hasHardness() {
        return this.hasHardness;
    }

    /**
     * The first {@code blocks:} entry in {@code step} that the {@code seen} block matches, by
     * priority. {@code null} when the step has no {@code blocks:} at all or none matched.
     */
    public @Nullable CompiledRules.Entry entry(StepRef step, BlockMatcher.Seen seen) {
        // The list is already sorted most specific first, so the first match is the winner; steps
        // with no list fall through to the empty default and give null.
        for (Entry entry : this.entries.getOrDefault(step, List.of())) {
            if (entry.matcher().matches(seen)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Whether the step's list would put {@code seen} in the mine — {@code true} for steps without a
     * {@code blocks:} list at all.
     */
    public boolean couldPlace(StepRef step, BlockMatcher.Seen seen) {
        // containsKey separates a step with no blocks list (true) from one whose list matched
        // nothing (false). compile stores a list for every blocks step even if all its matchers
        // failed to parse, so such a step keeps an empty list and rejects every block.
        return !this.entries.containsKey(step) || entry(step, seen) != null;
    }

    /**
     * The rules that fire for {@code trigger} on {@code step}'s block {@code entry} (which may be
     * null): the block's own first, then the step's, the step's variant's, and the mine's.
     */
    public List<CompiledRule> forBlock(String trigger, StepRef step,
            @Nullable CompiledRules.Entry entry) {
        // Order is narrowest scope first: entry, step, variant, mine; a null entry simply skips
        // the first scope.
        List<CompiledRule> out = new ArrayList<>();
        if (entry != null) {
            out.addAll(entry.rules().getOrDefault(trigger, List.of()));
        }
        out.addAll(this.steps.getOrDefault(step, Map.of()).getOrDefault(trigger, List.of()));
        // The variant scope is looked up through the step's own variant name, not a separate
        // argument.
        out.addAll(this.variants.getOrDefault(step.variant(), Map.of()).getOrDefault(trigger, List.of()));
        out.addAll(this.mine.getOrDefault(trigger, List.of()));
        return out;
    }

    /**
     * The rules for {@code trigger} that sit above the blocks: the plan's steps', the plan's
     * variants', then the mine's.
     */
    public List<CompiledRule> forPlan(String trigger, ResetPlan plan) {
        // Steps contribute in the plan's order, one after another; a variant listed more than once
        // in the plan contributes its rules each time.
        List<CompiledRule> out = new ArrayList<>();
        for (StepRef step : plan.steps()) {
            out.addAll(this.steps.getOrDefault(step, Map.of()).getOrDefault(trigger, List.of()));
        }
        for (String variant : plan.variants()) {
            out.addAll(this.variants.getOrDefault(variant, Map.of()).getOrDefault(trigger, List.of()));
        }
        out.addAll(this.mine.getOrDefault(trigger, List.of()));
        return out;
    }

    /** Every second, relative to the reset, anything warns at. */
    public SortedSet<Long> warningSeconds() {
        // The TreeSet sorts and removes duplicates: rules at 30 and 10 plus another at 10 give
        // {10, 30}. Only mine-level warning rules are read.
        SortedSet<Long> seconds = new TreeSet<>();
        for (CompiledRule rule : this.mine.getOrDefault("warning", List.of())) {
            seconds.addAll(rule.atSeconds());
        }
        return seconds;
    }

    /** The warning rules whose {@code at:} includes {@code second}. */
    public List<CompiledRule> forWarning(long second) {
        // Keeps the mine list's compile order among the rules that include this second.
        return this.mine.getOrDefault("warning", List.of()).stream()
                .filter(rule -> rule.atSeconds().contains(second))
                .toList();
    }

    /**
     * Compiles one already-parsed rule outside a definition, where {@code match:} isn't supported.
     * {@code null} when it didn't compile, the problems explaining why in {@code problems}.
     */
    public static @Nullable CompiledRule compileRule(Triggers.Rule rule, String path,
            RuleRegistry registry, Logger logger, List<String> problems) {
        // Passing a null world means any match: in the rule is reported as not supported, and the
        // rule comes back null.
        return new Compiler(registry, logger, problems).rule(rule, path, null);
    }

    /** Compiles bare condition lines the same way. */
    public static List<CompiledRule.Condition> compileConditions(List<String> lines, String path,
            RuleRegistry registry, Logger logger, List<String> problems) {
        // Each line gets its path with its index appended, such as path[0] and path[1]; failed
        // lines are left out of the result, so callers tell failure by whether problems grew.
        return new Compiler(registry, logger, problems).conditionLines(lines, index -> path + "[" + index + "]");
    }

    /** Whether any rule runs on {@code trigger} anywhere in the definition. */
    public boolean has(String trigger) {
        return this.present.contains(trigger);
    }

    // ── compiling ────────────────────────────────────────────────────────

    /**
     * Compiles every rule in {@code definition} — conditions parsed, components resolved against the
     * registry, {@code match:} filters parsed as masks — with any problem appended to
     * {@code problems}. Rules with problems do not appear in the result.
     *
     * <p>A step's {@code match:} filters parse against the world {@code worldOfRegion} gives for the
     * step's region, or {@code defaultWorld} when it gives none.
     */
    public static CompiledRules compile(MineDefinition definition, RuleRegistry registry,
            Function<String, @Nullable World> worldOfRegion,
            @Nullable World defaultWorld,
            Logger logger, List<String> problems) {
        // One Compiler for the whole definition, so every problem lands in the same list in walk
        // order: mine, then per variant its own rules, its steps and their block entries.
        Compiler c = new Compiler(registry, logger, problems);
        // The mine's path is empty, so its trigger paths start directly with on-; its match:
        // filters parse against defaultWorld and are reported as unsupported when that is null.
        Map<String, List<CompiledRule>> mine = c.triggers(definition.triggers(), "", defaultWorld);
        Map<String, Map<String, List<CompiledRule>>> variants = new java.util.HashMap<>();
        Map<StepRef, Map<String, List<CompiledRule>>> steps = new java.util.HashMap<>();
        Map<StepRef, List<Entry>> entries = new java.util.HashMap<>();
        definition.variants().forEach((variantName, variant) -> {
            String variantPath = "variants." + variantName;
            putIfAny(variants, variantName, c.triggers(variant.triggers(), variantPath, defaultWorld));
            // A step's StepRef is its variant name plus its position in that variant's list, so
            // reordering steps changes their refs.
            for (int index = 0; index < variant.steps().size(); index++) {
                Step step = variant.steps().get(index);
                StepRef ref = new StepRef(variantName, index);
                String stepPath = variantPath + ".steps[" + index + "]";
                // Each step's match: filters parse against its own region's world, falling back to
                // defaultWorld when the region gives none.
                World world = worldOfRegion.apply(step.region());
                putIfAny(steps, ref, c.triggers(step.triggers(), stepPath,
                        world != null ? world : defaultWorld));
                // Only steps whose content is a blocks list get entries; other steps are absent
                // from the entries map, which is what couldPlace relies on.
                if (step.content() instanceof Step.Blocks blocks) {
                    List<Entry> list = new ArrayList<>();
                    // Maps each block type matched by type to the index of its first entry in this
                    // step, to find later entries for the same type.
                    Map<String, Integer> typeEntries = new java.util.HashMap<>();
                    // entries whose matcher doesn't parse are skipped
                    for (int b = 0; b < blocks.entries().size(); b++) {
                        BlockEntry spec = blocks.entries().get(b);
                        String entryPath = stepPath + ".blocks[" + b + "]";
                        BlockMatcher matcher;
                        try {
                            // An entry whose matcher fails to parse is dropped here without a
                            // problem being added by this method.
                            matcher = BlockMatcher.of(spec);
                        } catch (com.sk89q.worldedit.extension.input.InputParseException
                                | IllegalArgumentException e) {
                            continue;
                        }
                        // two type-matched entries for one type in a step: a broken block can't tell
                        // which one's rules and drops apply
                        if (matcher.mode() == BlockEntry.MatchBy.TYPE) {
                            // putIfAbsent keeps the first index, so every later duplicate is
                            // compared with the first entry, not with each other.
                            Integer first = typeEntries.putIfAbsent(matcher.type(), b);
                            if (first != null) {
                                // Plain duplicates with no rules or drops on either side are
                                // allowed; the problem is only reported when one of the two
                                // carries rules or drops. The entry is still added below.
                                if (hasRulesOrDrops(spec) || hasRulesOrDrops(blocks.entries().get(first))) {
                                    problems.add(entryPath + ": " + shortType(matcher.type())
                                            + " is already in this step (blocks[" + first
                                            + "]), so a broken " + shortType(matcher.type())
                                            + " can't tell which one's rules and drops apply."
                                            + " Set match-by: states on both and write the states"
                                            + " that tell them apart, or merge them");
                                }
                            }
                        }
                        // Block entries compile their triggers with a null world, so a match:
                        // inside their rules is reported as not supported.
                        list.add(new Entry(matcher, c.triggers(spec.triggers(), entryPath, null),
                                c.drops(spec.drops(), entryPath + ".drops"),
                                spec.hardness(), spec.hits()));
                    }
                    // most specific first
                    list.sort(java.util.Comparator
                            .<Entry>comparingInt(entry -> -entry.matcher().mode().ordinal())
                            .thenComparingInt(entry -> -entry.matcher().specificity()));
                    // The copy makes the stored list unmodifiable.
                    entries.put(ref, List.copyOf(list));
                }
            }
        });
        return new CompiledRules(mine, variants, steps, entries);
    }

    /** Whether the entry carries rules or drops of its own. */
    private static boolean hasRulesOrDrops(BlockEntry entry) {
        return !entry.triggers().isEmpty() || !entry.drops().isEmpty();
    }

    /** {@code minecraft:iron_block} without the {@code minecraft:} namespace. */
    private static String shortType(String type) {
        // For example minecraft:iron_block becomes iron_block, while a type in any other namespace
        // is returned unchanged.
        return type.startsWith("minecraft:") ? type.substring("minecraft:".length()) : type;
    }

    /**
     * Empty rule maps are never stored, so lookups fall back to the empty defaults in forBlock and
     * forPlan.
     */
    private static <K> void putIfAny(Map<K, Map<String, List<CompiledRule>>> map,
            K key, Map<String, List<CompiledRule>> rules) {
        if (!rules.isEmpty()) {
            map.put(key, rules);
        }
    }

    /** Compiles triggers, rules, conditions, actions and drops, adding every problem to {@code problems}. */
    private record Compiler(RuleRegistry registry, Logger logger, List<String> problems) {

        /**
         * Builds trigger paths such as variants.a.steps[0].on-break[2], or on-break[0] at mine
         * level; triggers whose rules all failed are left out.
         */
        Map<String, List<CompiledRule>> triggers(
                Triggers triggers, String path,
                @Nullable World world) {
            Map<String, List<CompiledRule>> out = new java.util.HashMap<>();
            triggers.rules().forEach((trigger, rules) -> {
                String triggerPath = (path.isEmpty() ? "" : path + ".") + "on-" + trigger;
                List<CompiledRule> compiled = new ArrayList<>();
                for (int i = 0; i < rules.size(); i++) {
                    CompiledRule rule = rule(rules.get(i), triggerPath + "[" + i + "]", world);
                    if (rule != null) {
                        compiled.add(rule);
                    }
                }
                if (!compiled.isEmpty()) {
                    out.put(trigger, compiled);
                }
            });
            return out;
        }

        /**
         * Compiles every part of the rule even after one fails, so a single pass reports every
         * problem it has.
         */
        private @Nullable CompiledRule rule(
                Triggers.Rule rule, String path, @Nullable World world) {
            // collect every problem of the rule before giving up on it
            int before = problems.size();
            com.sk89q.worldedit.function.mask.Mask mask = null;
            if (rule.match() != null) {
                // A null world means this scope cannot take a mask filter.
                if (world == null) {
                    problems.add(path + ".match: not supported here (block entries and drops already"
                            + " match their block)");
                } else {
                    // The parser context carries the world as both world and extent, unrestricted,
                    // so the mask factory can resolve world-dependent masks.
                    com.sk89q.worldedit.extension.input.ParserContext context =
                            new com.sk89q.worldedit.extension.input.ParserContext();
                    context.setWorld(world);
                    context.setExtent(world);
                    context.setRestricted(false);
                    try {
                        mask = com.sk89q.worldedit.WorldEdit.getInstance().getMaskFactory()
                                .parseFromInput(rule.match(), context);
                    } catch (com.sk89q.worldedit.extension.input.InputParseException
                            | RuntimeException e) {
                        problems.add(path + ".match: '" + rule.match() + "' isn't a valid mask ("
                                + e.getMessage() + ")");
                    }
                }
            }
            // For shorthand rules, each condition's path is the rule's own path, with no if index;
            // the single action uses the rule path too.
            List<CompiledRule.Condition> conditions = conditionLines(rule.conditions(),
                    index -> path + (rule.shorthand() ? "" : ".if[" + index + "]"));
            List<CompiledRule.Line> lines = actionLines(rule.actions(),
                    index -> rule.shorthand() ? path : path + ".do[" + index + "]");
            List<CompiledRule.Line> elseLines = actionLines(rule.elseActions(),
                    index -> path + ".else[" + index + "]");
            // Success is judged by whether the shared problems list grew, which also catches
            // failures in nested conditions and in individual lines that were only left out.
            if (problems.size() > before) {
                return null;
            }
            // Duration.toSeconds truncates, so 1500 ms becomes 1 second.
            List<Long> at = rule.at().stream()
                    .map(java.time.Duration::toSeconds).toList();
            // Cooldown is kept in milliseconds, with 0 when none is set.
            long cooldown = rule.cooldown() == null ? 0 : rule.cooldown().toMillis();
            // every is floored at 1 second when set, so 500 ms becomes 1 instead of 0, leaving 0
            // to mean unset.
            long every = rule.every() == null ? 0
                    : Math.max(1, rule.every().toSeconds());
            return new CompiledRule(path, mask, conditions, lines, elseLines,
                    rule.isFinal(), at, rule.atLeft(), every, cooldown, logger);
        }

        List<CompiledRule.Condition> conditionLines(List<String> sources,
                java.util.function.IntFunction<String> pathOf) {
            List<CompiledRule.Condition> conditions = new ArrayList<>();
            for (int i = 0; i < sources.size(); i++) {
                String conditionPath = pathOf.apply(i);
                try {
                    // Parses the line into a condition tree, then resolves each leaf against the
                    // registry; a parse error is recorded with this line's path.
                    CompiledRule.Condition condition = tree(
                            me.evsalix.catamines.engine.rules.LineParser
                                    .parseConditionTree(sources.get(i)),
                            conditionPath);
                    // A line that fails to resolve is omitted, but its problem has already been
                    // added.
                    if (condition != null) {
                        conditions.add(condition);
                    }
                } catch (me.evsalix.catamines.engine.rules.LineParser.ParseException e) {
                    problems.add(conditionPath + ": " + e.getMessage());
                }
            }
            return conditions;
        }

        private @Nullable CompiledRule.Condition tree(
                me.evsalix.catamines.engine.rules.ConditionTree tree, String path) {
            // A null from any leaf propagates upward: Not of a failed part is null, and All or Any
            // with a failed part is null.
            return switch (tree) {
                case me.evsalix.catamines.engine.rules.ConditionTree.Leaf leaf ->
                        condition(leaf.condition(), path);
                case me.evsalix.catamines.engine.rules.ConditionTree.Not not -> {
                    CompiledRule.Condition part = tree(not.part(), path);
                    yield part == null ? null : new CompiledRule.Not(part);
                }
                case me.evsalix.catamines.engine.rules.ConditionTree.All all -> {
                    List<CompiledRule.Condition> parts = parts(all.parts(), path);
                    yield parts == null ? null : new CompiledRule.All(parts);
                }
                case me.evsalix.catamines.engine.rules.ConditionTree.Any any -> {
                    List<CompiledRule.Condition> parts = parts(any.parts(), path);
                    yield parts == null ? null : new CompiledRule.Any(parts);
                }
            };
        }

        /**
         * Keeps going after the first failed part so every leaf's problems are reported; any null
         * element is discarded along with the list.
         */
        private @Nullable List<CompiledRule.Condition> parts(
                List<me.evsalix.catamines.engine.rules.ConditionTree> trees, String path) {
            List<CompiledRule.Condition> parts = new ArrayList<>();
            boolean failed = false;
            for (me.evsalix.catamines.engine.rules.ConditionTree part : trees) {
                CompiledRule.Condition condition = tree(part, path);
                failed |= condition == null;
                parts.add(condition);
            }
            return failed ? null : parts;
        }

        private List<CompiledRule.Line> actionLines(
                List<String> sources, java.util.function.IntFunction<String> pathOf) {
            List<CompiledRule.Line> lines = new ArrayList<>();
            // once a delay has run, cancel and canceldrops come too late
            boolean afterDelay = false;
            // The cancel actions are fetched once and compared by identity with each line's
            // resolved action.
            RuleComponents.Action cancelDrops = this.registry.action("canceldrops");
            RuleComponents.Action cancel = this.registry.action("cancel");
            for (int i = 0; i < sources.size(); i++) {
                String linePath = pathOf.apply(i);
                String source = sources.get(i);
                try {
                    CompiledRule.Line line = line(source,
                            me.evsalix.catamines.engine.rules.LineParser.parseAction(source),
                            linePath);
                    if (line != null) {
                        // A line is checked before afterDelay is updated, so a delay never flags
                        // itself; for example, delay 2s followed by cancel reports at index 1.
                        if (afterDelay && line.action() == cancelDrops) {
                            problems.add(linePath + ": canceldrops can't come after a delay (the drops"
                                    + " are out by then)");
                        }
                        if (afterDelay && line.action() == cancel) {
                            problems.add(linePath + ": cancel can't come after a delay (the block is"
                                    + " broken or placed by then)");
                        }
                        // The line is kept even when reported, but the caller discards the whole
                        // rule because problems grew.
                        afterDelay |= line.action() instanceof DelayAction;
                        lines.add(line);
                    }
                } catch (me.evsalix.catamines.engine.rules.LineParser.ParseException e) {
                    problems.add(linePath + ": " + e.getMessage());
                }
            }
            return lines;
        }

        private @Nullable CompiledRule.Line line(String source,
                me.evsalix.catamines.engine.rules.ActionLine parsed, String path) {
            RuleComponents.Action action =
                    this.registry.action(parsed.action().name());
            // The message lists every registered action name to help correct the typo.
            if (action == null) {
                problems.add(path + ": unknown action '" + parsed.action().name()
                        + "' (" + String.join(", ", this.registry.actionNames()) + ")");
                return null;
            }
            // A delay with a targeter or inline conditions is rejected before its arguments are
            // validated.
            if (action instanceof DelayAction
                    && (parsed.targeter() != null || !parsed.conditions().isEmpty())) {
                problems.add(path + ": a delay takes no @targeter or ?conditions, it only waits");
                return null;
            }
            Args actionArgs = validated(new Args(parsed.action().args()),
                    action::validate, path, parsed.action().name());
            // Without an explicit @targeter, the line uses the trigger targeter with no arguments.
            me.evsalix.catamines.engine.rules.ActionLine.Component targeterComponent =
                    parsed.targeter() != null ? parsed.targeter()
                            : new me.evsalix.catamines.engine.rules.ActionLine.Component("trigger", Map.of());
            RuleComponents.Targeter targeter =
                    this.registry.targeter(targeterComponent.name());
            if (targeter == null) {
                problems.add(path + ": unknown targeter '@" + targeterComponent.name()
                        + "' (@" + String.join(", @", this.registry.targeterNames()) + ")");
                return null;
            }
            Args targeterArgs = validated(new Args(targeterComponent.args()),
                    targeter::validate, path, "@" + targeterComponent.name());
            // Inline conditions are resolved even if argument validation failed above, so their
            // problems are reported too; failed ones are left out.
            List<CompiledRule.Condition> conditions = new ArrayList<>();
            for (me.evsalix.catamines.engine.rules.ActionLine.InlineCondition inline : parsed.conditions()) {
                CompiledRule.Condition condition = condition(inline, path);
                if (condition != null) {
                    conditions.add(condition);
                }
            }
            // Returning null only here, after every check has run, keeps all problems of the line
            // in one report.
            if (actionArgs == null || targeterArgs == null) {
                return null;
            }
            return new CompiledRule.Line(source, action, actionArgs, targeter, targeterArgs, conditions);
        }

        /** A block entry's drops, their items resolved to item stacks; {@code null} when there are none. */
        @Nullable CompiledDrops drops(
                me.evsalix.catamines.model.Drops drops, String path) {
            // Empty drops compile to null, so the Entry carries no drops.
            if (drops.isEmpty()) {
                return null;
            }
            List<CompiledDrops.Item> items = new ArrayList<>();
            for (int i = 0; i < drops.items().size(); i++) {
                me.evsalix.catamines.model.Drops.Item item = drops.items().get(i);
                // With replace and roll EACH the item path has no .items segment, giving drops[0]
                // rather than drops.items[0].
                String itemPath = path
                        + (drops.replace() && drops.roll().equals(me.evsalix.catamines.model.RollMode.EACH)
                        ? "" : ".items") + "[" + i + "]";
                org.bukkit.inventory.ItemStack stack = null;
                try {
                    stack = me.evsalix.catamines.CataMines.getInstance()
                            .getItemLibrary().create(item.item());
                } catch (IllegalArgumentException e) {
                    problems.add(itemPath + ".item: '" + item.item()
                            + "' isn't a valid item (" + e.getMessage() + ")");
                }
                // Conditions and drop rules are compiled even when the item failed, so their
                // problems are reported as well.
                List<CompiledRule.Condition> conditions = conditionLines(item.conditions(),
                        index -> itemPath + ".if[" + index + "]");
                // Only rules on the drop trigger are kept for an item; any other trigger in its
                // triggers is compiled for checking and then left out.
                List<CompiledRule> rules = triggers(item.triggers(), itemPath, null)
                        .getOrDefault("drop", List.of());
                // An item whose stack could not be created is left out of the compiled drops.
                if (stack != null) {
                    items.add(new CompiledDrops.Item(item, stack, conditions, rules));
                }
            }
            return new CompiledDrops(drops.replace(), drops.roll(), items);
        }

        @Nullable CompiledRule.Condition condition(
                me.evsalix.catamines.engine.rules.ActionLine.InlineCondition inline, String path) {
            String name = inline.condition().name();
            RuleComponents.Condition condition =
                    this.registry.condition(name);
            // Unknown names are reported with the full list of registered condition names.
            if (condition == null) {
                problems.add(path + ": unknown condition '" + name
                        + "' (" + String.join(", ", this.registry.conditionNames()) + ")");
                return null;
            }
            Args args = validated(new Args(inline.condition().args()),
                    condition::validate, path, name);
            // The inline negation flag travels into the Single condition.
            return args == null ? null
                    : new CompiledRule.Single(condition, args, inline.negated());
        }

        private @Nullable Args validated(Args args,
                java.util.function.Consumer<Args> validator, String path, String component) {
            try {
                validator.accept(args);
                return args;
            } catch (IllegalArgumentException e) {
                problems.add(path + ": " + component + ": " + e.getMessage());
                return null;
            }
        }
    }
}
