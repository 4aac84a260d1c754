/*
 * Static entry points that turn a Bukkit event or a scheduler tick into a rule run. Each one names
 * a trigger, asks compiled.rules() for the matching rules and returns early when there are none.
 * It then builds a RuleContext with the trigger's player, location, variant and extra values, and
 * hands both to RuleEvaluator.run. The variant comes from the broken block's step, or else from
 * the first variant of the plan. The location is the block or player position, or the center of a
 * region when there is no player. Drop cancelling is shared state: cancelDrops records the event
 * while rules run, and fireBreak removes it afterwards to report the result.
 */
package me.evsalix.catamines.rules;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.Vector3;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import me.evsalix.catamines.api.ResetCause;
import me.evsalix.catamines.engine.ResetPlan;
import me.evsalix.catamines.engine.rules.RuleEvaluator;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.worldedit.CompiledMine;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Starts the rules of each trigger. The trigger names are kept here as constants.
 */
public final class RuleDispatcher {

    /**
     * Trigger names, passed as the context's trigger and used to pick rules from the compiled set.
     */
    public static final String BREAK = "break";
    public static final String RESET = "reset";
    public static final String WARNING = "warning";
    public static final String PLACE = "place";
    public static final String ENTER = "enter";
    public static final String LEAVE = "leave";
    public static final String REMAINING = "remaining";
    public static final String TIMER = "timer";
    public static final String HIT = "hit";

    private RuleDispatcher() {
    }

    /** The context of a block broken by a player. */
    public static RuleContext blockContext(final BlockBreakEvent event, final Mine mine,
                                           final CompiledMine compiled, @Nullable final String variant) {
        final Block block = event.getBlock();
        // The block type id comes from WorldEdit's adapter, so it is namespaced, which block.type
        // later strips.
        return new RuleContext(RuleDispatcher.BREAK, mine, compiled, variant, event.getPlayer(),
                block.getLocation(),
                BukkitAdapter.asBlockType(block.getType()).id(),
                event, Map.of());
    }

    /** The context of a player, at their location. */
    public static RuleContext playerContext(final String trigger, final Mine mine,
                                            final CompiledMine compiled, final Player player) {
        // Without a block or event, only player placeholders and the location resolve.
        return new RuleContext(trigger, mine, compiled, null, player,
                player.getLocation(), null, null, Map.of());
    }

    /**
     * Runs the break rules of a block. Returns false when a rule cancelled the drops of this break.
     */
    public static boolean fireBreak(final BlockBreakEvent event, final Mine mine, final CompiledMine compiled,
                                    final ResetPlan.StepRef step, @Nullable final CompiledRules.Entry entry) {
        // The context is built even when no rules match, since the result only depends on the drop
        // set.
        final RuleContext ctx = RuleDispatcher.blockContext(event, mine, compiled, step.variant());
        final List<CompiledRule> rules = compiled.rules().forBlock(RuleDispatcher.BREAK, step, entry);
        if (!rules.isEmpty()) {
            RuleEvaluator.run(rules, ctx);
        }
        // remove returns true only if a rule called cancelDrops on this event during the run
        // above, and removing it keeps the set from holding it.
        return !RuleDispatcher.DROPS_CANCELLED.remove(event);
    }

    /** Breaks whose drops a rule cancelled; held weakly so finished events are forgotten. */
    private static final Set<BlockBreakEvent> DROPS_CANCELLED = Collections.newSetFromMap(new WeakHashMap<>());

    /** Stops the break dropping items and remembers that it did. */
    static void cancelDrops(final BlockBreakEvent event) {
        // Turns off drops on the event and records that a rule did it, so fireBreak can report it.
        event.setDropItems(false);
        RuleDispatcher.DROPS_CANCELLED.add(event);
    }

    /**
     * A hit. {@code hits} is how many hits this block has taken and {@code maxHits} the hits it needs.
     */
    public static void fireHit(final BlockBreakEvent event, final Mine mine, final CompiledMine compiled,
                               final ResetPlan.StepRef step, final CompiledRules.Entry entry, final int hits, final int maxHits) {
        // Unlike fireBreak, no context is built when no hit rules match.
        final List<CompiledRule> rules = compiled.rules().forBlock(RuleDispatcher.HIT, step, entry);
        if (rules.isEmpty()) {
            return;
        }
        final Block block = event.getBlock();
        // For example, the third of five hits gives hit.number=3, hit.left=2 and hit.total=5.
        RuleEvaluator.run(rules, new RuleContext(RuleDispatcher.HIT, mine, compiled, step.variant(), event.getPlayer(),
                block.getLocation(), BukkitAdapter.asBlockType(block.getType()).id(), event,
                Map.of("hit.number", String.valueOf(hits), "hit.left", String.valueOf(maxHits - hits),
                        "hit.total", String.valueOf(maxHits))));
    }

    /** Runs the reset rules of a plan, with the plan's first variant and the cause. */
    public static void fireReset(final Mine mine, final CompiledMine compiled, final ResetPlan plan, final ResetCause cause) {
        final List<CompiledRule> rules = compiled.rules().forPlan(RuleDispatcher.RESET, plan);
        if (rules.isEmpty()) {
            return;
        }
        // A reset has no player; the variant is the plan's first, or null when the plan has none,
        // and the location is the plan's center.
        final RuleContext ctx = new RuleContext(RuleDispatcher.RESET, mine, compiled,
                plan.variants().isEmpty() ? null : plan.variants().getFirst(), null,
                RuleDispatcher.center(compiled, plan), null, null,
                Map.of("reset.cause", cause.name().toLowerCase(Locale.ROOT)));
        RuleEvaluator.run(rules, ctx);
    }

    /** Runs the warning rules for the given seconds before a reset. */
    public static void fireWarning(final Mine mine, final CompiledMine compiled, final long seconds) {
        // Rules are chosen by the number of seconds left, not by trigger name.
        final List<CompiledRule> rules = compiled.rules().forWarning(seconds);
        if (rules.isEmpty()) {
            return;
        }
        // The plan passed here has no steps, so center falls back to the mine's first region.
        final RuleContext ctx = new RuleContext(RuleDispatcher.WARNING, mine, compiled, null, null,
                RuleDispatcher.center(compiled, ResetPlan.EMPTY), null, null,
                Map.of("warning.seconds", String.valueOf(seconds)));
        RuleEvaluator.run(rules, ctx);
    }

    /** Runs the place rules of a block placed in the mine. */
    public static void firePlace(final BlockPlaceEvent event, final Mine mine, final CompiledMine compiled) {
        // Place rules follow the mine's current plan, not a step of the placed block.
        final ResetPlan plan = mine.currentPlan();
        final List<CompiledRule> rules = compiled.rules().forPlan(RuleDispatcher.PLACE, plan);
        if (rules.isEmpty()) {
            return;
        }
        final Block block = event.getBlockPlaced();
        RuleEvaluator.run(rules, new RuleContext(RuleDispatcher.PLACE, mine, compiled,
                RuleDispatcher.firstVariant(plan), event.getPlayer(), block.getLocation(),
                BukkitAdapter.asBlockType(block.getType()).id(), event, Map.of()));
    }

    /** Runs the rules of a player trigger, such as entering or leaving, at the given location. */
    public static void firePresence(final String trigger, final Mine mine, final CompiledMine compiled,
                                    final Player player, final Location at) {
        // Used for any player trigger name passed in, such as ENTER or LEAVE; the location is the
        // one given, not read from the player.
        final ResetPlan plan = mine.currentPlan();
        final List<CompiledRule> rules = compiled.rules().forPlan(trigger, plan);
        if (!rules.isEmpty()) {
            RuleEvaluator.run(rules, new RuleContext(trigger, mine, compiled,
                    RuleDispatcher.firstVariant(plan), player, at, null, null, Map.of()));
        }
    }

    /** After a break: runs the remaining rules whose thresholds this break crossed. */
    public static void fireRemaining(final BlockBreakEvent event, final Mine mine, final CompiledMine compiled,
                                     final long before, final double beforePercent, final long after, final double afterPercent) {
        final ResetPlan plan = mine.currentPlan();
        // Keeps only rules with at least one atLeft amount whose crossed check is true for this
        // break's before and after counts and percents.
        final List<CompiledRule> rules = compiled.rules().forPlan(RuleDispatcher.REMAINING, plan).stream()
                .filter(rule -> rule.atLeft().stream()
                        .anyMatch(amount -> amount.crossed(before, beforePercent, after, afterPercent))).toList();
        if (rules.isEmpty()) {
            return;
        }
        final Block block = event.getBlock();
        // Remaining rules get the breaker and the block location, but no block type and no event.
        RuleEvaluator.run(rules, new RuleContext(RuleDispatcher.REMAINING, mine, compiled,
                RuleDispatcher.firstVariant(plan), event.getPlayer(), block.getLocation(), null, null, Map.of()));
    }

    /**
     * Runs the timer rules due at this second. There is no player: the rule runs at the mine.
     */
    public static void fireTimer(final Mine mine, final CompiledMine compiled, final long second) {
        final ResetPlan plan = mine.currentPlan();
        final List<CompiledRule> rules = compiled.rules().forPlan(RuleDispatcher.TIMER, plan).stream()
                .filter(rule -> second % rule.everySeconds() == 0).toList();
        if (!rules.isEmpty()) {
            RuleEvaluator.run(rules, new RuleContext(RuleDispatcher.TIMER, mine, compiled,
                    RuleDispatcher.firstVariant(plan), null, RuleDispatcher.center(compiled, plan), null, null, Map.of()));
        }
    }

    @Nullable
    private static String firstVariant(final ResetPlan plan) {
        // Null when the plan has no variants, which makes the variant.name placeholder resolve to
        // nothing.
        return plan.variants().isEmpty() ? null : plan.variants().getFirst();
    }

    /**
     * The center of the plan's first region, or of the mine's first region when the plan has none.
     */
    static Location center(final CompiledMine compiled, final ResetPlan plan) {
        // Takes the region of the first plan step the compiled mine knows; otherwise the first
        // entry of regions(), which must not be empty or next() throws NoSuchElementException.
        final CompiledMine.CompiledRegion region = plan.steps().stream()
                .map(compiled::step).flatMap(Optional::stream)
                .map(CompiledMine.CompiledStep::region).findFirst()
                .orElseGet(() -> compiled.regions().values().iterator().next());
        final Vector3 c = region.region().getCenter();
        // WorldEdit's center is converted to a Bukkit location with its fractional coordinates and
        // no yaw or pitch.
        return new Location(BukkitAdapter.adapt(region.world()), c.x(), c.y(), c.z());
    }
}
