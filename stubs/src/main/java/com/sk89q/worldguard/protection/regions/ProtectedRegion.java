// Stand-in for WorldGuard's ProtectedRegion: an id, a priority and flags, with a shape given by subclasses.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldguard.protection.flags.Flag;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class ProtectedRegion {
    private final String id;
    private int priority;
    private final Map<Flag<?>, Object> flags = new LinkedHashMap<>();

    protected ProtectedRegion(String id) { this.id = id.toLowerCase(Locale.ROOT); }

    public String getId() { return id; }

    public void setPriority(int priority) { this.priority = priority; }

    public <T> void setFlag(Flag<T> flag, T value) {
        if (value == null) flags.remove(flag); else flags.put(flag, value);
    }

    /** Takes over another region's priority and flags. */
    public void copyFrom(ProtectedRegion other) {
        priority = other.priority;
        flags.clear();
        flags.putAll(other.flags);
    }

    /** What the region manager saves of this region. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>(shape());
        map.put("priority", priority);
        Map<String, Object> saved = new LinkedHashMap<>();
        flags.forEach((flag, value) -> saved.put(flag.getName(), String.valueOf(value)));
        map.put("flags", saved);
        return map;
    }

    abstract Map<String, Object> shape();
}
