// Stand-in: a block type with its state properties, such as minecraft:oak_log[axis=x].
package org.bukkit.block.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.bukkit.Material;
import org.bukkit.SoundGroup;

public final class BlockData implements Cloneable {

    private final Material material;
    private final Map<String, String> properties;

    public BlockData(Material material, Map<String, String> properties) {
        this.material = material;
        this.properties = properties;
    }

    /** Parses "oak_log[axis=x]" (namespace optional); an unknown block throws IllegalArgumentException. */
    public static BlockData parse(String text) {
        int open = text.indexOf('[');
        String name = open < 0 ? text : text.substring(0, open);
        Material material = Material.matchMaterial(name);
        // Property names and values are not checked against the block, so stone[foo=bar] parses
        // here but not on the server.
        if (material == null || !material.isBlock()) throw new IllegalArgumentException("Unknown block " + name);
        Map<String, String> properties = new LinkedHashMap<>();
        if (open >= 0) {
            if (!text.endsWith("]")) throw new IllegalArgumentException("Missing ] in " + text);
            String inner = text.substring(open + 1, text.length() - 1);
            for (String pair : inner.isBlank() ? new String[0] : inner.split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length != 2 || kv[0].isBlank() || kv[1].isBlank()) throw new IllegalArgumentException("Bad property " + pair);
                properties.put(kv[0].trim(), kv[1].trim());
            }
        }
        return new BlockData(material, properties);
    }

    public Material getMaterial() {
        return material;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getAsString() {
        if (properties.isEmpty()) return material.getKey().asString();
        StringJoiner joined = new StringJoiner(",", material.getKey().asString() + "[", "]");
        properties.forEach((k, v) -> joined.add(k + "=" + v));
        return joined.toString();
    }

    /** The item that places this block: the block's own item, or air for blocks without one. */
    public Material getPlacementMaterial() {
        return material.isItem() ? material : Material.AIR;
    }

    /**
     * Every block gives the stone sounds here, unlike the server, which gives each block its own
     * group.
     */
    public SoundGroup getSoundGroup() {
        return SoundGroup.STONE;
    }

    @Override
    public BlockData clone() {
        return new BlockData(material, new LinkedHashMap<>(properties));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData d && d.getAsString().equals(getAsString());
    }

    @Override
    public int hashCode() {
        return getAsString().hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
