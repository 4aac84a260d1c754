/*
 * Represents a boolean expression whose leaves wrap inline conditions and whose inner nodes hold
 * child trees; because the interface is sealed, only the four records declared here implement it.
 */
package me.evsalix.catamines.engine.rules;

import java.util.List;

/** A boolean tree over inline conditions. */
public sealed interface ConditionTree {
    record Leaf(ActionLine.InlineCondition condition) implements ConditionTree {
    }

    record All(List<ConditionTree> parts) implements ConditionTree {
        public All {
            // Children are copied into an immutable list, which also rejects null entries.
            parts = List.copyOf(parts);
        }
    }

    record Any(List<ConditionTree> parts) implements ConditionTree {
        public Any {
            parts = List.copyOf(parts);
        }
    }

    record Not(ConditionTree part) implements ConditionTree {
    }
}
