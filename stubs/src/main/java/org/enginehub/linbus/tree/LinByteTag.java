// Stand-in for lin-bus: a byte tag.
package org.enginehub.linbus.tree;

public final class LinByteTag extends LinNumberTag<Byte> {
    private LinByteTag(byte value) {
        super(value);
    }

    public static LinByteTag of(byte value) {
        return new LinByteTag(value);
    }
}
