// Stand-in for lin-bus: a long tag.
package org.enginehub.linbus.tree;

public final class LinLongTag extends LinNumberTag<Long> {
    private LinLongTag(long value) {
        super(value);
    }

    public static LinLongTag of(long value) {
        return new LinLongTag(value);
    }
}
