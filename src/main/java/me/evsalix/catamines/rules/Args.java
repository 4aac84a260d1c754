/*
 * Wraps one action's arguments in an immutable map, looked up by a list of alternative spellings.
 * The text, message and number methods resolve placeholders through a RuleContext at run time, and
 * number falls back to a math expression when a plain parse fails. The static range and math
 * helpers parse strings given directly. The validation methods (require, requireNumber,
 * requireExpression, allowOnly) check the raw values and throw IllegalArgumentException with a
 * message naming the argument. requireNumber skips values that look dynamic.
 */
package me.evsalix.catamines.rules;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.evsalix.catamines.engine.rules.Expression;

import org.jetbrains.annotations.Nullable;

/**
 * Typed access to an action's raw config arguments, with placeholder support and friendly validation errors.
 * The {@code requireX} methods and {@link #allowOnly} throw {@link IllegalArgumentException}.
 */
public final class Args {

    private final Map<String, String> raw;

    public Args(Map<String, String> raw) {
        // Map.copyOf gives an unmodifiable snapshot and rejects null keys or values.
        this.raw = Map.copyOf(raw);
    }

    /** The raw, un-placeholdered value — accepts several spellings of the same argument. */
    public @Nullable String raw(String... names) {
        // The names are tried in the order given, and the first one holding a value wins.
        for (String name : names) {
            String value = raw.get(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public boolean has(String... names) {
        return raw(names) != null;
    }

    /** The raw value with placeholders resolved against the run context. */
    public @Nullable String text(RuleContext ctx, @Nullable RuleContext.Target target, String... names) {
        String value = raw(names);
        // An absent argument stays null and is never resolved.
        return value == null ? null : ctx.resolve(value, target);
    }

    /** Like {@link #text} but resolved as message text. */
    public @Nullable String message(RuleContext ctx, @Nullable RuleContext.Target target, String... names) {
        String value = raw(names);
        return value == null ? null : ctx.resolveText(value, target);
    }

    /**
     * A placeholder-resolved number, either plain or as a math expression (see {@link #math}); the fallback
     * when neither works.
     */
    public double number(RuleContext ctx, @Nullable RuleContext.Target target, double fallback, String... names) {
        String value = text(ctx, target, names);
        if (value == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            // The raw value is used so that math resolves each placeholder inside the expression
            // itself. Example: for "<x> * 2" the resolved text "5 * 2" fails to parse as a plain
            // number, and the expression gives 10.
            Double math = math(raw(names), ctx, target);
            return math == null ? fallback : math;
        }
    }

    /**
     * Evaluates a math expression, resolving the placeholders inside it against the run context. Null on
     * parse or evaluation errors.
     */
    public static @Nullable Double math(String value, RuleContext ctx, @Nullable RuleContext.Target target) {
        try {
            // Each placeholder found in the expression is resolved through ctx with the same
            // target.
            return Expression.parse(value).number(placeholder -> ctx.resolve(placeholder, target));
        } catch (Expression.ExpressionException e) {
            return null;
        }
    }

    /**
     * An optionally negative decimal, optionally followed by a dash and a second number with
     * spaces allowed around it. Example: "-5 - -2" gives -5 and -2. Exponents are not accepted.
     */
    private static final Pattern RANGE = Pattern.compile("(-?\\d+(?:\\.\\d+)?)(?:\\s*-\\s*(-?\\d+(?:\\.\\d+)?))?");

    /**
     * A number or a range — {@code 10-20} or a single {@code 15} — as {@code {min, max}}; a single value gives
     * {@code {x, x}}. Null on anything else or when max is below min.
     */
    public static double @Nullable [] range(@Nullable String value) {
        if (value == null) {
            return null;
        }
        // matches requires the whole trimmed string to fit, so trailing text gives null.
        Matcher m = RANGE.matcher(value.trim());
        if (!m.matches()) {
            return null;
        }
        double min = Double.parseDouble(m.group(1));
        double max = m.group(2) == null ? min : Double.parseDouble(m.group(2));
        // Example: "20-10" gives null, and "15" gives {15, 15}.
        return max < min ? null : new double[] {min, max};
    }

    public void require(String... names) {
        if (!has(names)) {
            // The message uses the first spelling even when several are accepted.
            throw new IllegalArgumentException("needs argument '" + names[0] + "'");
        }
    }

    /** Checks a numeric argument without placeholders; values with placeholders aren't checked here. */
    public void requireNumber(double min, double max, String... names) {
        String value = raw(names);
        // Example: "<var.x>" or "%x%" are only known at run time, so they pass unchecked.
        if (value == null || value.contains("<") || value.contains("%")) {
            return; // not present, or dynamic
        }
        try {
            double d = parseNumberOrMath(value);
            // Both bounds are inclusive.
            if (d < min || d > max) {
                throw new IllegalArgumentException("'" + names[0] + "' must be between " + min + " and " + max);
            }
        } catch (NumberFormatException e) {
            // The NumberFormatException here is the one rethrown by parseNumberOrMath when the
            // value is neither a plain number nor an expression.
            throw new IllegalArgumentException("'" + names[0] + "' must be a number, got '" + value + "'");
        }
    }

    /** A plain number, or a math expression without placeholders (which evaluate immediately). */
    private static double parseNumberOrMath(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            try {
                // The lookup returns each placeholder unchanged.
                return Expression.parse(value).number(p -> p); // no placeholders reach here — identity lookup
            } catch (Expression.ExpressionException ex) {
                throw e; // the plain-number complaint is the clearer one
            }
        }
    }

    /**
     * Validates an expression: its syntax always, and that it compares something when {@code condition} is
     * set.
     */
    public void requireExpression(boolean condition, String... names) {
        String value = raw(names);
        if (value == null) {
            // An absent argument passes; use require to demand it.
            return;
        }
        Expression expression;
        try {
            expression = Expression.parse(value);
        } catch (Expression.ExpressionException e) {
            throw new IllegalArgumentException("'" + value + "': " + e.getMessage());
        }
        // A value like "5 + 1" parses but fails this check when a condition is needed.
        if (condition && !expression.isCondition()) {
            throw new IllegalArgumentException("'" + value
                + "' doesn't compare anything, like <var.player.blocks> >= 100");
        }
    }

    /** Rejects arguments an action doesn't know. */
    public void allowOnly(Set<String> allowed) {
        // The stored keys are checked, so every accepted spelling of an argument must appear in
        // allowed; the first unknown key throws.
        for (String key : raw.keySet()) {
            if (!allowed.contains(key)) {
                throw new IllegalArgumentException("unknown argument '" + key + "' (" + String.join(", ", allowed) + ")");
            }
        }
    }
}
