// Stand-in: Bukkit's ConfigurationSection — nested maps whose values are reached by dotted paths (a.b.c).
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {

    /** A stored item whose deserialization failed; kept so isItemStack still sees it. */
    public record Unreadable(Map<String, Object> map) {}

    /** Values in file order; nested maps are sections. */
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected final ConfigurationSection root;
    private final String fullPath;
    /** Values used where the root has none (only set on the root). */
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        root = this;
        fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        root = parent.root;
        fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /** Whether the root copies its defaults in; the YAML root overrides this. */
    protected boolean copiesDefaults() {
        return root != this && root.copiesDefaults();
    }

    /** The section holding the path's last part, creating sections on the way if asked. */
    private ConfigurationSection sectionFor(String path, boolean create) {
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) >= 0) {
            String key = path.substring(start, dot);
            Object next = section.map.get(key);
            if (!(next instanceof ConfigurationSection)) {
                if (!create) return null;
                next = new ConfigurationSection(section, key);
                section.map.put(key, next);
            }
            section = (ConfigurationSection) next;
            start = dot + 1;
        }
        return section;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection child) {
                child.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    /** The value at path, or def; defaults are not consulted. */
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        ConfigurationSection section = sectionFor(path, false);
        Object value = section == null ? null : section.map.get(last(path));
        return value != null ? value : def;
    }

    /** The value at path, falling back to the root's defaults. */
    public Object get(String path) {
        ConfigurationSection defs = root.defaults;
        return get(path, defs == null ? null : defs.get(fullPath.isEmpty() ? path : fullPath + "." + path, null));
    }

    /** Stores value at path (maps become sections); null removes the entry. */
    public void set(String path, Object value) {
        ConfigurationSection section = sectionFor(path, value != null);
        if (section == null) return;
        String key = last(path);
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, section.wrap(key, value));
        }
    }

    private Object wrap(String key, Object value) {
        if (!(value instanceof Map<?, ?> values)) return value;
        ConfigurationSection child = new ConfigurationSection(this, key);
        values.forEach((k, v) -> child.map.put(String.valueOf(k), child.wrap(String.valueOf(k), v)));
        return child;
    }

    public boolean isSet(String path) {
        return (copiesDefaults() ? get(path) : get(path, null)) != null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public boolean isItemStack(String path) {
        Object value = get(path);
        return value instanceof ItemStack || value instanceof Unreadable;
    }

    /** The stored item, or null if there is none or it couldn't be read. */
    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack stack ? stack : null;
    }
}
