// Stand-in for lin-bus: instead of a token stream, a read document handed to the tree's readFrom methods.
package org.enginehub.linbus.stream;

import org.enginehub.linbus.tree.LinTag;

public record LinStream(String name, LinTag<?> root) {
}
