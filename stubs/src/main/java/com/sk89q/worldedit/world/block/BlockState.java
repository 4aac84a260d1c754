// Stand-in for WorldEdit: an immutable block type plus its property values, checked against the host's block types (properties are kept as written).
package com.sk89q.worldedit.world.block;

import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.util.concurrency.LazyReference;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.enginehub.linbus.tree.LinCompoundTag;

public final class BlockState {
    private static final Pattern SYNTAX = Pattern.compile("([a-z0-9_.-]+:)?[a-z0-9_./-]+(\\[([a-z0-9_]+=[a-z0-9_]+(,[a-z0-9_]+=[a-z0-9_]+)*)?])?");
    private static final Map<String, BlockState> CACHE = new ConcurrentHashMap<>();

    private final BlockType type;
    private final Map<Property<?>, Object> states;
    private final String asString;

    private BlockState(String canonical) {
        int bracket = canonical.indexOf('[');
        type = BlockType.of(bracket < 0 ? canonical : canonical.substring(0, bracket));
        Map<Property<?>, Object> map = new LinkedHashMap<>();
        if (bracket >= 0 && canonical.length() > bracket + 2) {
            for (String pair : canonical.substring(bracket + 1, canonical.length() - 1).split(",")) {
                int eq = pair.indexOf('=');
                map.put(new Property<>(pair.substring(0, eq)), pair.substring(eq + 1));
            }
        }
        states = Collections.unmodifiableMap(map);
        asString = canonical;
    }

    /**
     * Parses {@code oak_log[axis=x]} (no NBT); the host checks the type and keeps the written
     * properties. Throws IllegalArgumentException for anything that is not a block.
     */
    public static BlockState get(String input) {
        String text = input.trim().toLowerCase(Locale.ROOT);
        BlockState cached = CACHE.get(text);
        if (cached != null) return cached;
        if (!SYNTAX.matcher(text).matches()) throw new IllegalArgumentException("Invalid block '" + input + "'");
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        Material material = Material.matchMaterial(id.startsWith("minecraft:") ? id.substring(10) : id);
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Does not match a valid block type: '" + input + "'");
        }
        BlockState state = new BlockState(Bukkit.createBlockData(text).getAsString());
        CACHE.put(text, state);
        return state;
    }

    public BlockType getBlockType() { return type; }

    /** Every property with its value (a lowercase string). */
    public Map<Property<?>, Object> getStates() { return states; }

    public String getAsString() { return asString; }

    /**
     * The value comes back as the written String even where V is Integer or Boolean, unlike
     * WorldEdit, whose block states hold typed property values.
     */
    @SuppressWarnings("unchecked")
    public <V> V getState(Property<V> property) { return (V) states.get(property); }

    public BlockState toImmutableState() { return this; }

    public BaseBlock toBaseBlock() { return new BaseBlock(this, null); }

    public BaseBlock toBaseBlock(LinCompoundTag nbt) {
        return new BaseBlock(this, nbt == null ? null : LazyReference.computed(nbt));
    }

    public BaseBlock toBaseBlock(LazyReference<LinCompoundTag> nbt) { return new BaseBlock(this, nbt); }

    @Override
    public boolean equals(Object o) { return o instanceof BlockState s && s.asString.equals(asString); }

    @Override
    public int hashCode() { return asString.hashCode(); }

    @Override
    public String toString() { return asString; }
}
