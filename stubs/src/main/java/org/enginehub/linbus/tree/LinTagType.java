// Stand-in for lin-bus: a tag type, numbered by its binary NBT id (0 is the end tag, the type of empty lists).
package org.enginehub.linbus.tree;

import java.util.ArrayList;
import java.util.List;

public final class LinTagType<T extends LinTag<?>> {
    private static final List<Class<?>> CLASSES = List.of(LinTag.class, LinByteTag.class, LinShortTag.class,
            LinIntTag.class, LinLongTag.class, LinFloatTag.class, LinDoubleTag.class, LinByteArrayTag.class,
            LinStringTag.class, LinListTag.class, LinCompoundTag.class, LinIntArrayTag.class, LinLongArrayTag.class);
    private static final List<LinTagType<?>> TYPES = new ArrayList<>();

    static {
        for (int id = 0; id < CLASSES.size(); id++) TYPES.add(new LinTagType<>(id));
    }

    private final int id;

    private LinTagType(int id) {
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    public static LinTagType<LinCompoundTag> compoundTag() {
        return (LinTagType<LinCompoundTag>) TYPES.get(10);
    }

    @SuppressWarnings("unchecked")
    public static LinTagType<LinStringTag> stringTag() {
        return (LinTagType<LinStringTag>) TYPES.get(8);
    }

    public static LinTagType<?> fromId(int id) {
        if (id < 0 || id >= TYPES.size()) throw new IllegalArgumentException("Unknown tag id " + id);
        return TYPES.get(id);
    }

    static LinTagType<?> of(LinTag<?> tag) {
        return TYPES.get(CLASSES.indexOf(tag.getClass()));
    }

    public int id() {
        return id;
    }

    /**
     * Id 0 maps to LinTag itself, so in this stub the end type holds every tag, whereas lin-bus
     * has a separate end tag class.
     */
    boolean holds(LinTag<?> tag) {
        return CLASSES.get(id).isInstance(tag);
    }
}
