// Stand-in for lin-bus: a byte array tag.
package org.enginehub.linbus.tree;

public final class LinByteArrayTag extends LinTag<byte[]> {
    private LinByteArrayTag(byte[] value) {
        super(value);
    }

    public static LinByteArrayTag of(byte... value) {
        return new LinByteArrayTag(value);
    }
}
