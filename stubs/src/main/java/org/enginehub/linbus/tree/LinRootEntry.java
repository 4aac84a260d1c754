// Stand-in for lin-bus: the named root compound of a binary NBT document.
package org.enginehub.linbus.tree;

import org.enginehub.linbus.stream.LinStream;

public record LinRootEntry(String name, LinCompoundTag value) {
    public static LinRootEntry readFrom(LinStream stream) {
        return new LinRootEntry(stream.name(), LinCompoundTag.readFrom(stream));
    }
}
