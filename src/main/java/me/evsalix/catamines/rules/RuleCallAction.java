/*
 * Runs a named rule from the rule library as an action. It fills the called rule's parameters into
 * a copy of the caller's extra values, and runs the rule once or several times. run builds one
 * child RuleContext that carries the param.* values, both plain and text copies, plus repeat.total
 * and the target's player and location. The first repeat runs at once; when a positive every is
 * given, the rest are handed to the rule task scheduler. The instance's depth counter is raised
 * around each direct evaluation, so nested calls past MAX_DEPTH stop. validate checks the same
 * arguments when the rule is loaded.
 */
package me.evsalix.catamines.rules;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.engine.rules.RuleEvaluator;
import me.evsalix.catamines.engine.rules.Ticks;
import me.evsalix.catamines.model.LibraryRule;

import org.bukkit.Location;
import org.jetbrains.annotations.Nullable;

/** Runs a named rule kept in the rule library. */
final class RuleCallAction implements RuleComponents.Action {

    /**
     * The argument keys that name the rule to call; NAME[0] is the one shown in the depth warning.
     */
    private static final String[] NAME = {"r", "rule"};
    /**
     * How many times to run; at run time it is rounded and clamped to 1..MAX_REPEAT.
     */
    private static final String[] REPEAT = {"repeat"};
    /** Ticks between repeated calls. */
    private static final String[] EVERY = {"every"};
    /**
     * Upper bound for repeat, used both by the clamp in run and by requireNumber in validate.
     */
    private static final int MAX_REPEAT = 1000;

    /** How deep rules may call each other before the call is stopped, e.g. a rule calling itself. */
    private static final int MAX_DEPTH = 16;

    /**
     * Current nesting of runNow calls on this action instance, shared by every run that goes
     * through it rather than kept per called rule.
     */
    private int depth;
    /**
     * Set on the first refusal so the depth warning is logged once for this instance; nothing
     * clears it.
     */
    private boolean warnedDepth;

    @Override
    public void run(final RuleContext ctx, final RuleContext.Target target, final Args args) {
        final RuleLibrary library = CataMines.getInstance().getRuleLibrary();
        final String name = args.raw(NAME);
        final LibraryRule definition = library.get(name);
        final CompiledRule rule = library.compiled(name);
        // An unknown name, or one whose compile failed, makes the call do nothing at run time;
        // validate reports unknown names earlier.
        if (definition == null || rule == null) {
            return;
        }
        // Each nested runNow raises depth by one, so a rule calling itself runs 16 nested times;
        // the call made at depth 16 returns here.
        if (this.depth >= MAX_DEPTH) {
            if (!this.warnedDepth) {
                this.warnedDepth = true;
                CataMines.getInstance().getLogger().warning("rule{" + NAME[0] + "=" + name
                        + "}: rules call each other more than " + MAX_DEPTH + " deep (a rule calling itself?), stopped there");
            }
            return;
        }

        // Parameters are filled in from the given values or their defaults.
        final Map<String, String> extra = new HashMap<>(ctx.extra());
        // Drops the caller's own parameters, repeat values and text copies so a nested call does
        // not inherit them; other values such as reset.cause pass through.
        extra.keySet().removeIf(key -> key.startsWith("param.") || key.startsWith("repeat.") || key.startsWith(RuleContext.TEXT_FORM));
        // Builds param.NAME for every declared parameter: a value given in this call wins,
        // otherwise the default is used.
        extra.putAll(definition.params().entrySet().stream()
                .collect(HashMap<String, String>::new, (map, param) -> {
                    // Given values and defaults are resolved against the caller's context and this
                    // target; a parameter with a null default that was not given becomes an empty
                    // string.
                    final String value = args.has(param.getKey())
                            ? args.text(ctx, target, param.getKey())
                            : param.getValue() == null ? "" : ctx.resolve(param.getValue(), target);
                    map.put("param." + param.getKey(), value);
                    // The text copy, used when the parameter appears in a message.
                    final String text = args.has(param.getKey())
                            ? args.message(ctx, target, param.getKey())
                            : param.getValue() == null ? "" : ctx.resolveText(param.getValue(), target);
                    // Stored under "text:param.NAME", which textPlaceholder prefers over the plain
                    // copy when the parameter appears in a message.
                    map.put(RuleContext.TEXT_FORM + "param." + param.getKey(), text);
                }, HashMap::putAll));

        // The number is rounded and then clamped, e.g. 2.6 becomes 3, 0 becomes 1 and 5000 becomes
        // 1000.
        final int times = args.has(REPEAT)
                ? (int) Math.max(1, Math.min(MAX_REPEAT, Math.round(args.number(ctx, target, 1.0, REPEAT))))
                : 1;
        // every is resolved as text and parsed by ticks(); an unreadable value gives 0, which
        // makes every repeat run at once.
        final long every = args.has(EVERY) ? ticks(args.text(ctx, target, EVERY)) : 0;
        extra.put("repeat.total", String.valueOf(times));

        // A player target keeps the caller's location; otherwise the target's location is used.
        final Location location = target.player() != null ? ctx.location() : target.location();
        // The child keeps the caller's trigger, mine, variant, block type and event; only the
        // player, location and extra values change.
        final RuleContext called = new RuleContext(ctx.trigger(), ctx.mine(), ctx.compiled(),
                ctx.variant(), target.player(), location, ctx.blockType(),
                ctx.event(), extra);
        // repeat.number counts from 1 and is added to a fresh copy of the context for each run.
        for (int i = 1; i <= times; i++) {
            final RuleContext run = called.withExtra(Map.of("repeat.number", String.valueOf(i)));
            // Without a positive interval, all repeats run here one after another, each nested
            // inside this call's depth.
            if (i == 1 || every <= 0) {
                runNow(rule, run);
                continue;
            }
            // Later repeats are scheduled 'every' ticks apart, without the event.
            final RuleContext later = run.later();
            // With every=20 and repeat=3, the runs happen at once, after 20 ticks and after 40
            // ticks; scheduled runs start from whatever depth the instance has when they fire.
            CataMines.getInstance().getRuleTasks().later(later, every * (i - 1), () -> runNow(rule, later));
        }
    }

    /**
     * Evaluates the called rule inside the depth count; the finally block restores depth even if
     * evaluation throws, so one failure does not block later calls.
     */
    private void runNow(final CompiledRule rule, final RuleContext called) {
        this.depth++;
        try {
            RuleEvaluator.run(List.of(rule), called);
        } finally {
            this.depth--;
        }
    }

    /** Resolves a repeat interval into ticks; 0 when there is none or it can't be read. */
    private static long ticks(@Nullable final String time) {
        // Ticks.parse gives an optional value; an empty result maps to 0, the same as no interval.
        return time == null ? 0 : Ticks.parse(time).orElse(0L);
    }

    @Override
    public void validate(final Args args) {
        // The name must be present before it is looked up; an unknown name is rejected along with
        // the list of defined names.
        args.require(NAME);
        final String name = args.raw(NAME);
        final RuleLibrary library = CataMines.getInstance().getRuleLibrary();
        final LibraryRule definition = library.get(name);
        if (definition == null) {
            final List<String> names = library.names();
            throw new IllegalArgumentException("there's no rule '" + name + "' in rules.yml"
                    + (names.isEmpty() ? "" : " (" + String.join(", ", names) + ")"));
        }
        // Accepted keys are the rule's declared parameters plus the name, repeat and every keys;
        // anything else is rejected by allowOnly.
        final Set<String> allowed = new HashSet<>(definition.params().keySet());
        allowed.addAll(List.of(NAME));
        allowed.addAll(List.of(REPEAT));
        allowed.addAll(List.of(EVERY));
        args.allowOnly(allowed);
        // Repeat must lie between 1 and MAX_REPEAT, the same bounds the run-time clamp uses.
        args.requireNumber(1.0, MAX_REPEAT, REPEAT);
        // 'every' needs 'repeat', and must be a time unless it is resolved when the rule runs.
        final String every = args.raw(EVERY);
        if (every != null) {
            if (!args.has(REPEAT)) {
                throw new IllegalArgumentException("'every' needs 'repeat'");
            }
            // A '<' or '%' means the value holds a placeholder, so it can only be parsed when the
            // rule runs.
            final boolean resolvedLater = every.contains("<") || every.contains("%");
            if (!resolvedLater && Ticks.parse(every).orElse(0L) <= 0) {
                throw new IllegalArgumentException("'every' must be a time, like 20 (ticks), 2s or 1m");
            }
        }
        // A parameter without a default must be given.
        definition.params().forEach((param, fallback) -> {
            // A null default marks a required parameter; leaving it out fails validation instead
            // of becoming an empty string at run time.
            if (fallback == null && !args.has(param)) {
                throw new IllegalArgumentException("rule '" + name + "' needs '" + param + "'");
            }
        });
    }
}
