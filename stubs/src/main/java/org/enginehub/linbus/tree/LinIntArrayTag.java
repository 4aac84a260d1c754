// Stand-in for lin-bus: a int array tag.
package org.enginehub.linbus.tree;

public final class LinIntArrayTag extends LinTag<int[]> {
    private LinIntArrayTag(int[] value) {
        super(value);
    }

    public static LinIntArrayTag of(int... value) {
        return new LinIntArrayTag(value);
    }
}
