// Stand-in for lin-bus: a compound tag, named tags in insertion order.
package org.enginehub.linbus.tree;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.enginehub.linbus.stream.LinStream;

public final class LinCompoundTag extends LinTag<Map<String, LinTag<?>>> {
    private LinCompoundTag(Map<String, LinTag<?>> value) {
        super(Collections.unmodifiableMap(new LinkedHashMap<>(value)));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The compound a stream holds as its root. */
    public static LinCompoundTag readFrom(LinStream stream) {
        if (stream.root() instanceof LinCompoundTag compound) return compound;
        throw new IllegalStateException("Expected a compound tag");
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.tags.putAll(value());
        return builder;
    }

    /** The tag under the name, or null when it is missing or of another type. */
    @SuppressWarnings("unchecked")
    public <T extends LinTag<?>> T findTag(String name, LinTagType<T> type) {
        LinTag<?> tag = value().get(name);
        return tag != null && type.holds(tag) ? (T) tag : null;
    }

    public static final class Builder {
        private final Map<String, LinTag<?>> tags = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder put(String name, LinTag<?> tag) {
            tags.put(name, tag);
            return this;
        }

        public Builder putByte(String name, byte value) {
            return put(name, LinByteTag.of(value));
        }

        public LinCompoundTag build() {
            return new LinCompoundTag(tags);
        }
    }
}
