// Stand-in for lin-bus: a short tag.
package org.enginehub.linbus.tree;

public final class LinShortTag extends LinNumberTag<Short> {
    private LinShortTag(short value) {
        super(value);
    }

    public static LinShortTag of(short value) {
        return new LinShortTag(value);
    }
}
