// Stand-in for WorldEdit: a block state property, known by its name (values are kept as strings).
package com.sk89q.worldedit.registry.state;

public final class Property<T> {
    private final String name;

    public Property(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public boolean equals(Object o) { return o instanceof Property<?> p && p.name.equals(name); }

    @Override
    public int hashCode() { return name.hashCode(); }

    @Override
    public String toString() { return name; }
}
