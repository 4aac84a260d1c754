// Stand-in for lin-bus: a double tag.
package org.enginehub.linbus.tree;

public final class LinDoubleTag extends LinNumberTag<Double> {
    private LinDoubleTag(double value) {
        super(value);
    }

    public static LinDoubleTag of(double value) {
        return new LinDoubleTag(value);
    }
}
