/*
 * An action whose run does nothing; its work lies in ticks, which turns the time argument into a
 * wait, and in validate, which checks it at compile time, while CompiledRules singles it out by
 * type.
 */
package me.evsalix.catamines.rules;

import java.util.Set;

import me.evsalix.catamines.engine.rules.Ticks;

/**
 * {@code delay} — waits, then the rest of the list runs. It takes no targeter and no conditions,
 * and {@code cancel} and {@code canceldrops} can't come after it.
 */
final class DelayAction implements RuleComponents.Action {

    /** The names of its one argument, the time. */
    static final String[] TIME = {"t", "time", "ticks"};

    @Override
    public void run(RuleContext ctx, RuleContext.Target target, Args args) {
        // it only waits; nothing acts here
    }

    /**
     * The wait in ticks: the time as written, or else the expression's value rounded and at least 0
     * (0 when the expression has no value).
     */
    long ticks(RuleContext ctx, Args args) {
        var trigger = ctx.triggerTarget();
        // The time text is resolved first; if it reads as a plain time it wins, otherwise the raw
        // argument is evaluated as math.
        var text = args.text(ctx, trigger, TIME);
        var plainTicks = Ticks.parse(text);
        if (plainTicks.isPresent()) {
            return plainTicks.getAsLong();
        }
        var value = Args.math(args.raw(TIME), ctx, trigger);
        // A missing value gives 0, and e.g. -3.6 rounds to -4 and is raised to 0.
        return value == null ? 0 : Math.max(0, Math.round(value));
    }

    @Override
    public void validate(Args args) {
        args.allowOnly(Set.of(TIME));
        args.require(TIME);
        // a static time is checked here; one with placeholders only has to be a valid expression
        String time = args.raw(TIME);
        // A < or % is taken as a placeholder, so only the expression's form can be checked now.
        if (time.contains("<") || time.contains("%")) {
            args.requireExpression(false, TIME);
        } else {
            var ticks = Ticks.parse(time);
            if (ticks.isEmpty()) {
                throw new IllegalArgumentException("'" + time
                        + "' isn't a time, like 20 (ticks), 2s or 1m");
            }
            // Only static times are held to be positive; a computed one may still come out as 0.
            if (ticks.getAsLong() <= 0) {
                throw new IllegalArgumentException("the delay must be longer than 0");
            }
        }
    }
}
