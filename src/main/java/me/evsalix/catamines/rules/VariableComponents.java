/*
 * Defines the variable actions and the compare condition as anonymous components and registers
 * them, with their aliases, in one call. Each action re-parses its var: argument on every run and
 * skips per-player variables when the trigger has no player. It then reads or writes through the
 * plugin-wide Variables store, keyed by the mine's name. Values are computed as expressions first
 * and fall back to plain resolved text.
 */
package me.evsalix.catamines.rules;

import java.util.Set;
import java.util.UUID;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.engine.rules.Expression;
import me.evsalix.catamines.runtime.Variables;

import org.jetbrains.annotations.Nullable;

/**
 * The built-in variable rule components: {@code setvar}, {@code addvar} and {@code delvar}
 * mutating {@link Variables}, and the {@code compare} condition testing an
 * {@link Expression}. Registered into the {@link RuleRegistry} by {@link #register}.
 */
final class VariableComponents {

    // Arg names with their aliases.
    private static final String[] VAR = {"var", "variable"};
    /**
     * VALUE and EXPRESSION share the v and value aliases, but they belong to different components,
     * so they never meet in one argument list.
     */
    private static final String[] VALUE = {"value", "val", "v"};
    private static final String[] AMOUNT = {"amount", "a"};
    private static final String[] EXPRESSION = {"v", "value"};

    private VariableComponents() {
    }

    /**
     * Evaluates {@code raw} as an expression; text that does not parse as one is resolved
     * as plain text.
     */
    private static String value(RuleContext ctx, RuleContext.Target target, String raw) {
        // Placeholder keys inside the expression are filled through ctx.resolve for the same
        // target; an ExpressionException thrown while parsing or while evaluating both lead to the
        // plain-text fallback.
        try {
            return Expression.text(Expression.parse(raw).evaluate(
                    key -> ctx.resolve(key, target)));
        } catch (Expression.ExpressionException notAnExpression) {
            return ctx.resolve(raw, target);
        }
    }

    /**
     * The variable-targeted actions (setvar/addvar/delvar) all declare {@code var:}
     * and parse it at validation time.
     */
    private static Variables.Ref checkVariable(Args args) {
        return Variables.parse(args.raw(VAR));
    }

    private static Variables variables() {
        return CataMines.getInstance().getVariables();
    }

    /**
     * Calling this again on the same registry puts the new components under the same keys,
     * replacing the earlier ones.
     */
    static void register(RuleRegistry registry) {
        registry.registerAction(new RuleComponents.Action() {
            @Override
            public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                // Per-player scopes need a player id; other scopes pass the player along as given,
                // possibly null.
                Variables.Ref ref = Variables.parse(args.raw(VAR));
                UUID player = ctx.playerId(target);
                if (ref.scope().perPlayer() && player == null) {
                    return; // per-player scope with no player behind the trigger: nothing to address
                }
                variables().set(ref, ctx.mine().name(), player, value(ctx, target, args.raw(VALUE)));
            }

            @Override
            public void validate(Args args) {
                // The allowed set spells out every alias of VAR and VALUE by hand, so an alias
                // added to those arrays needs the same change here.
                args.allowOnly(Set.of("var", "variable", "value", "val", "v"));
                args.require(VAR);
                args.require(VALUE);
                checkVariable(args);
            }
        }, "setvar", "setvariable");

        registry.registerAction(new RuleComponents.Action() {
            @Override
            public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                Variables.Ref ref = Variables.parse(args.raw(VAR));
                UUID player = ctx.playerId(target);
                if (ref.scope().perPlayer() && player == null) {
                    return;
                }
                // Without amount: the variable goes up by one.
                double amount = args.has(AMOUNT) ? args.number(ctx, target, 0, AMOUNT) : 1;
                // The stored value is turned into a string and read back through Expression.value,
                // and anything that does not come back as a Double counts as 0. For example, a
                // value reading as 4.0 with amount:2.5 stores the formatted 6.5, and a text value
                // with amount:-1 stores the formatted -1.
                Object current = Expression.value(
                        String.valueOf(variables().get(ref, ctx.mine().name(), player)));
                double old = current instanceof Double number ? number : 0;
                variables().set(ref, ctx.mine().name(), player, Expression.format(old + amount));
            }

            @Override
            public void validate(Args args) {
                args.allowOnly(Set.of("var", "variable", "amount", "a"));
                args.require(VAR);
                checkVariable(args);
                // A plain amount must be a finite number; one carrying expression or
                // placeholder syntax is checked as an expression instead.
                String amount = args.raw(AMOUNT);
                if (amount == null || amount.contains("<") || amount.contains("%")) {
                    args.requireExpression(false, AMOUNT);
                } else {
                    args.requireNumber(-Double.MAX_VALUE, Double.MAX_VALUE, AMOUNT);
                }
            }
        }, "addvar", "addvariable", "variableadd");

        registry.registerAction(new RuleComponents.Action() {
            @Override
            public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                Variables.Ref ref = Variables.parse(args.raw(VAR));
                // all:true on a per-player variable clears every player's value for this mine at
                // once, and it needs no player behind the trigger.
                if (ref.scope().perPlayer() && "true".equalsIgnoreCase(args.raw("all"))) {
                    variables().clearAllPlayers(ref, ctx.mine().name());
                    return;
                }
                UUID player = ctx.playerId(target);
                if (ref.scope().perPlayer() && player == null) {
                    return;
                }
                variables().set(ref, ctx.mine().name(), player, null);
            }

            @Override
            public void validate(Args args) {
                args.allowOnly(Set.of("var", "variable", "all"));
                args.require(VAR);
                Variables.Ref ref = checkVariable(args);
                String all = args.raw("all");
                // Only true or false, in any letter case, are accepted, and true is rejected for a
                // variable whose scope is not per-player.
                if (all != null && !all.equalsIgnoreCase("true") && !all.equalsIgnoreCase("false")) {
                    throw new IllegalArgumentException("'all' must be true or false");
                }
                if ("true".equalsIgnoreCase(all) && !ref.scope().perPlayer()) {
                    throw new IllegalArgumentException("'all' is for player. and mine.player. variables");
                }
            }
        }, "delvar", "unsetvar", "delvariable");

        // Tests an expression; the validator names a malformed one up front.
        registry.registerCondition(new RuleComponents.Condition() {
            @Override
            public boolean test(RuleContext ctx, @Nullable RuleContext.Target target, Args args) {
                try {
                    // Each run parses the expression again; placeholders resolve against the
                    // target, which may be null here.
                    return Expression.parse(args.raw(EXPRESSION))
                            .test(key -> ctx.resolve(key, target));
                } catch (Expression.ExpressionException malformed) {
                    return false; // a malformed expression tests false
                }
            }

            @Override
            public void validate(Args args) {
                args.allowOnly(Set.of(EXPRESSION));
                args.require(EXPRESSION);
                args.requireExpression(true, EXPRESSION);
            }
        }, "compare", "check");
    }
}
