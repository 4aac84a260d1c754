/*
 * Runs an ordered list of rules against one context: a rule that matches runs when its
 * conditions hold and otherwise runs its else branch; a final rule that ran stops the rest.
 */
package me.evsalix.catamines.engine.rules;

import java.util.List;

/** Evaluates rules in order. */
public final class RuleEvaluator {

    /** A compiled rule as the evaluator sees it. */
    public interface Rule<C> {
        /** Whether the rule applies to this context at all (its block match). */
        boolean matches(C ctx);

        boolean conditionsHold(C ctx);

        void run(C ctx);

        /** Runs the else branch; false when there is none. */
        boolean runOtherwise(C ctx);

        boolean isFinal();
    }

    private RuleEvaluator() {
    }

    public static <C> void run(final List<? extends Rule<C>> rules, final C ctx) {
        for (final Rule<C> rule : rules) {
            if (!rule.matches(ctx)) {
                continue;
            }
            if (rule.conditionsHold(ctx)) {
                rule.run(ctx);
                if (rule.isFinal()) {
                    return;
                }
            } else {
                rule.runOtherwise(ctx);
            }
        }
    }
}
