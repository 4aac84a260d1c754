// Stand-in for lin-bus: a string tag.
package org.enginehub.linbus.tree;

public final class LinStringTag extends LinTag<String> {
    private LinStringTag(String value) {
        super(value);
    }

    public static LinStringTag of(String value) {
        return new LinStringTag(value);
    }
}
