// Stand-in for lin-bus: a long array tag.
package org.enginehub.linbus.tree;

public final class LinLongArrayTag extends LinTag<long[]> {
    private LinLongArrayTag(long[] value) {
        super(value);
    }

    public static LinLongArrayTag of(long... value) {
        return new LinLongArrayTag(value);
    }
}
