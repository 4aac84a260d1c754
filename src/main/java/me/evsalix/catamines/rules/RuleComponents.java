/*
 * Groups the three callback interfaces rules are built from: targeters choose targets, actions act
 * on a target, and conditions answer yes or no, possibly without a target. Each takes the running
 * RuleContext and its Args. The validate defaults accept anything, so a component only checks its
 * arguments by overriding validate and throwing, as RuleCallAction does with
 * IllegalArgumentException.
 */
package me.evsalix.catamines.rules;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The parts a rule is built from: targeters, actions and conditions. Each can check its
 * arguments ahead of running through {@code validate}.
 */
public final class RuleComponents {

    private RuleComponents() {
    }

    /** Picks what an action runs on. */
    public interface Targeter {
        List<RuleContext.Target> targets(RuleContext ctx, Args args);

        default void validate(Args args) {
        }
    }

    /** Does something for a target. */
    public interface Action {
        void run(RuleContext ctx, RuleContext.Target target, Args args);

        default void validate(Args args) {
        }
    }

    /** Decides whether a rule goes on. */
    public interface Condition {
        boolean test(RuleContext ctx, @Nullable RuleContext.Target target, Args args);

        default void validate(Args args) {
        }
    }
}
