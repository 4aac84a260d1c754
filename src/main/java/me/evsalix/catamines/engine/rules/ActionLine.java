/*
 * Records a parsed action line as plain values: a required action component, an optional targeter
 * component, and a list of possibly negated condition components, each holding a name and string
 * arguments.
 */
package me.evsalix.catamines.engine.rules;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/** One parsed action line: an action, an optional targeter and its inline conditions. */
public record ActionLine(Component action, @Nullable Component targeter, List<InlineCondition> conditions) {
    public ActionLine {
        Objects.requireNonNull(action);
        // Stored as an immutable copy; a null list or a null element throws.
        conditions = List.copyOf(conditions);
    }

    @Override
    public @Nullable Component targeter() {
        // Returns the field as is, null when the line has no targeter.
        return this.targeter;
    }

    /** A named reference with its arguments. */
    public record Component(String name, Map<String, String> args) {
        public Component {
            Objects.requireNonNull(name);
            // Map.copyOf makes the arguments immutable and rejects null keys or values.
            args = Map.copyOf(args);
        }
    }

    /** An inline condition, possibly negated. */
    public record InlineCondition(Component condition, boolean negated) {
    }
}
