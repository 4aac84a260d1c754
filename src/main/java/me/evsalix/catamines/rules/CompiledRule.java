/*
 * Compiles one mine rule into a gate and a script. The gate is an optional block mask on the
 * context location plus a per-key cooldown and a list of conditions tested against the trigger
 * target. The script is an ordered list of lines, with an optional else list. Each line runs an
 * action on every target its targeter yields, and only where the line's own conditions hold for
 * that target. A delay line hands the rest of its list to the rule task scheduler with a later
 * context, so one run can span several ticks.
 */
package me.evsalix.catamines.rules;

import com.sk89q.worldedit.function.mask.Mask;
import com.sk89q.worldedit.math.BlockVector3;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.engine.rules.RuleEvaluator;
import me.evsalix.catamines.model.BlocksLeft;

import org.jetbrains.annotations.Nullable;

public final class CompiledRule implements RuleEvaluator.Rule<RuleContext> {

    /**
     * Conditions form a tree: a Single leaf wraps a component test, and All, Any and Not combine
     * other conditions.
     */
    public sealed interface Condition {

        boolean test(RuleContext ctx, @Nullable RuleContext.Target target);

    }

    public record Single(RuleComponents.Condition condition, Args args, boolean negated) implements Condition {

        @Override
        public boolean test(RuleContext ctx, @Nullable RuleContext.Target target) {
            // Comparing with != inverts the result only when negated is set: a test result of true
            // with negated true gives false.
            return this.condition.test(ctx, target, this.args) != this.negated;
        }

    }

    public record All(List<Condition> parts) implements Condition {

        @Override
        public boolean test(RuleContext ctx, @Nullable RuleContext.Target target) {
            // An empty parts list passes, because no part can fail.
            for (Condition part : this.parts) {
                if (!part.test(ctx, target)) {
                    return false;
                }
            }
            return true;
        }

    }

    public record Any(List<Condition> parts) implements Condition {

        @Override
        public boolean test(RuleContext ctx, @Nullable RuleContext.Target target) {
            // An empty parts list fails, because no part can pass.
            for (Condition part : this.parts) {
                if (part.test(ctx, target)) {
                    return true;
                }
            }
            return false;
        }

    }

    public record Not(Condition part) implements Condition {

        @Override
        public boolean test(RuleContext ctx, @Nullable RuleContext.Target target) {
            return !this.part.test(ctx, target);
        }

    }

    /**
     * The source text is kept only so that log messages can name the failing line.
     */
    public record Line(String source, RuleComponents.Action action, Args actionArgs, RuleComponents.Targeter targeter, Args targeterArgs, List<Condition> conditions) {
    }

    private final String id;
    private final @Nullable Mask match;
    private final List<Condition> conditions;
    private final List<Line> lines;
    private final List<Line> elseLines;
    private final boolean isFinal;
    private final List<Long> atSeconds;
    private final List<BlocksLeft> atLeft;
    private final long everySeconds;
    private final long cooldownMillis;
    private final Logger logger;

    CompiledRule(String id, @Nullable Mask match, List<Condition> conditions, List<Line> lines, List<Line> elseLines, boolean isFinal, List<Long> atSeconds, List<BlocksLeft> atLeft, long everySeconds, long cooldownMillis, Logger logger) {
        // Each list is copied with List.copyOf, so the rule's lists can't be modified, and a null
        // element fails construction.
        this.atLeft = List.copyOf(atLeft);
        this.everySeconds = everySeconds;
        this.id = id;
        this.cooldownMillis = cooldownMillis;
        this.match = match;
        this.conditions = List.copyOf(conditions);
        this.lines = List.copyOf(lines);
        this.elseLines = List.copyOf(elseLines);
        this.isFinal = isFinal;
        this.atSeconds = List.copyOf(atSeconds);
        this.logger = logger;
    }

    public List<Long> atSeconds() {
        return this.atSeconds;
    }

    public List<BlocksLeft> atLeft() {
        return this.atLeft;
    }

    public long everySeconds() {
        return this.everySeconds;
    }

    @Override
    public boolean matches(RuleContext ctx) {
        // Without a mask, the rule matches every context, even one with no block.
        if (this.match == null) {
            return true;
        }

        // With a mask, a context with no block type never matches.
        if (ctx.blockType() == null) {
            return false;
        }

        return this.match.test(BlockVector3.at(ctx.location().getBlockX(), ctx.location().getBlockY(), ctx.location().getBlockZ()));
    }

    @Override
    public boolean conditionsHold(RuleContext ctx) {
        // Cooldown is checked before any condition. The key covers this rule and the player, or a
        // shared mine slot when there is no player.
        if (this.cooldownMillis > 0 && ctx.mine().onCooldown(this.cooldownKey(ctx), System.currentTimeMillis())) {
            return false;
        }

        RuleContext.Target trigger = ctx.triggerTarget();
        for (Condition condition : this.conditions) {
            if (!condition.test(ctx, trigger)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void run(RuleContext ctx) {
        // The cooldown starts only when the rule actually runs. After that, conditionsHold returns
        // false for the same key until cooldownMillis have passed.
        if (this.cooldownMillis > 0) {
            long now = System.currentTimeMillis();
            ctx.mine().startCooldown(this.cooldownKey(ctx), now + this.cooldownMillis, now);
        }

        this.runFrom(ctx, this.lines, 0);
    }

    @Override
    public boolean runOtherwise(RuleContext ctx) {
        // Returns whether any else lines ran, so false means the rule has no else branch.
        if (this.elseLines.isEmpty()) {
            return false;
        }

        this.runFrom(ctx, this.elseLines, 0);
        return true;
    }

    private void runFrom(RuleContext ctx, List<Line> lines, int start) {
        for (int i = start; i < lines.size(); i++) {
            Line line = lines.get(i);
            if (line.action() instanceof DelayAction delay) {
                long ticks;
                try {
                    // If the delay can't be computed, it is logged and the rest of this list is
                    // dropped.
                    ticks = delay.ticks(ctx, line.actionArgs());
                } catch (RuntimeException e) {
                    this.logger.log(Level.WARNING, "Rule line failed in mine " + ctx.mine().name() + ": " + line.source(), e);
                    return;
                }

                // Resume with the remaining lines once the delay has passed.
                if (ticks > 0 && i + 1 != lines.size()) {
                    // Zero or negative ticks, or a delay on the last line, fall through to the
                    // next line at once. Otherwise the rest of the list is scheduled with a later
                    // context, and this call returns so that no line runs twice.
                    int next = i + 1;
                    RuleContext later = ctx.later();
                    CataMines.getInstance().getRuleTasks().later(later, ticks, () -> this.runFrom(later, lines, next));
                    return;
                }
            } else {
                try {
                    for (RuleContext.Target target : line.targeter().targets(ctx, line.targeterArgs())) {
                        boolean allowed = true;
                        for (Condition condition : line.conditions()) {
                            // Using &= instead of a short-circuit check means every condition is
                            // tested for each target, even after one fails.
                            allowed &= condition.test(ctx, target);
                        }

                        if (allowed) {
                            line.action().run(ctx, target, line.actionArgs());
                        }
                    }
                } catch (RuntimeException e) {
                    // An exception skips the remaining targets of this line only; the loop then
                    // goes on to the next line.
                    this.logger.log(Level.WARNING, "Rule line failed in mine " + ctx.mine().name() + ": " + line.source(), e);
                }
            }
        }
    }

    private String cooldownKey(RuleContext ctx) {
        // For example, a rule with id "x" gives the key "x|mine" without a player, or "x|"
        // followed by the player's UUID.
        return this.id + "|" + (ctx.player() == null ? "mine" : ctx.player().getUniqueId());
    }

    @Override
    public boolean isFinal() {
        return this.isFinal;
    }

}
