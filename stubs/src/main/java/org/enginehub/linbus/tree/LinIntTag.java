// Stand-in for lin-bus: a int tag.
package org.enginehub.linbus.tree;

public final class LinIntTag extends LinNumberTag<Integer> {
    private LinIntTag(int value) {
        super(value);
    }

    public static LinIntTag of(int value) {
        return new LinIntTag(value);
    }
}
