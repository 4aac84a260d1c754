// Stand-in for lin-bus: a tag holding a number.
package org.enginehub.linbus.tree;

public abstract class LinNumberTag<T extends Number> extends LinTag<T> {
    LinNumberTag(T value) {
        super(value);
    }
}
