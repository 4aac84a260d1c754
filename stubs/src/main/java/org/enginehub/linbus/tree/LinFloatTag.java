// Stand-in for lin-bus: a float tag.
package org.enginehub.linbus.tree;

public final class LinFloatTag extends LinNumberTag<Float> {
    private LinFloatTag(float value) {
        super(value);
    }

    public static LinFloatTag of(float value) {
        return new LinFloatTag(value);
    }
}
