/*
 * Builds a filter from a BlockEntry by parsing its block string. It keeps only the states that
 * string wrote and, in NBT mode, the parsed NBT as plain maps and lists. World blocks and
 * snapshots become Seen values in the same plain form. matches compares type, then states through
 * BlockMatching.statesMatch, then NBT containment, reading world NBT only when that last check is
 * reached. specificity counts the constrained states and NBT leaves.
 */
package me.evsalix.catamines.worldedit;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import me.evsalix.catamines.engine.BlockMatching;
import me.evsalix.catamines.model.BlockEntry;

import org.bukkit.block.Block;
import org.enginehub.linbus.tree.LinByteArrayTag;
import org.enginehub.linbus.tree.LinCompoundTag;
import org.enginehub.linbus.tree.LinIntArrayTag;
import org.enginehub.linbus.tree.LinListTag;
import org.enginehub.linbus.tree.LinLongArrayTag;
import org.enginehub.linbus.tree.LinTag;
import org.jetbrains.annotations.Nullable;

/**
 * A parsed block filter. {@code TYPE} compares the type only; other modes also compare
 * the states the filter itself wrote, and {@code NBT} also the filter's block entity data.
 */
public final class BlockMatcher {

    private final String type;
    private final BlockEntry.MatchBy mode;
    /**
     * Only the states the filter text wrote, with values lowercased; always empty in TYPE mode.
     */
    private final Map<String, String> states;
    /**
     * Null means no NBT constraint. It is set only in NBT mode, and only when the parsed compound
     * is non-empty.
     */
    private final @Nullable Map<String, Object> nbt;

    private BlockMatcher(String type, BlockEntry.MatchBy mode, Map<String, String> states,
                         @Nullable Map<String, Object> nbt) {
        this.type = type;
        this.mode = mode;
        this.states = states;
        this.nbt = nbt;
    }

    /**
     * @throws InputParseException if the filter is not a block
     */
    public static BlockMatcher of(BlockEntry entry) throws InputParseException {
        BaseBlock parsed = BaseBlockParser.parse(entry.block());
        Map<String, String> states = new HashMap<>();
        if (entry.matchBy() != BlockEntry.MatchBy.TYPE) {
            // The parsed state holds every property, defaults included. Keeping only written names
            // means "chest[facing=north]" constrains facing and nothing else.
            Map<String, String> all = states(parsed.toImmutableState());
            for (String name : BlockMatching.writtenStates(entry.block()).keySet()) {
                // Written names that the parsed block does not have are dropped rather than kept
                // as constraints.
                if (all.containsKey(name)) states.put(name, all.get(name));
            }
        }
        Map<String, Object> nbt = null;
        if (entry.matchBy() == BlockEntry.MatchBy.NBT && parsed.getNbt() != null
                && plain(parsed.getNbt()) instanceof Map<?, ?> map && !map.isEmpty()) {
            nbt = cast(map);
        }
        return new BlockMatcher(parsed.getBlockType().id(), entry.matchBy(), Map.copyOf(states), nbt);
    }

    // Maps produced by plain() come from compound tags, whose keys are strings
    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Map<?, ?> map) {
        return (Map<String, Object>) map;
    }

    public String type() {
        return type;
    }

    public BlockEntry.MatchBy mode() {
        return mode;
    }

    /**
     * The number of states and NBT leaves this filter constrains.
     */
    public int specificity() {
        // Example: states {facing=north} plus nbt {Items:[{Slot:0b,id:"x",count:1}]} gives 1 + 3 =
        // 4.
        return states.size() + leaves(nbt);
    }

    private static int leaves(@Nullable Object value) {
        if (value instanceof Map<?, ?> map) return map.values().stream().mapToInt(BlockMatcher::leaves).sum();
        if (value instanceof List<?> list) return list.stream().mapToInt(BlockMatcher::leaves).sum();
        // Maps and lists add up their children, null counts 0, and any other value counts 1.
        return value == null ? 0 : 1;
    }

    public boolean matches(Seen seen) {
        // Type and states are checked first, so the lazy NBT supplier is only invoked for blocks
        // that already match on both.
        if (!type.equals(seen.type())) return false;
        if (!BlockMatching.statesMatch(states, seen.states())) return false;
        // The seen NBT may be null, for example for snapshots or blocks without entity data.
        return nbt == null || BlockMatching.nbtContains(seen.nbt().get(), nbt);
    }

    /**
     * A block observed by matching. {@code nbt} supplies plain Java values and may be
     * loaded lazily.
     */
    public record Seen(String type, Map<String, String> states,
                       Supplier<@Nullable Map<String, Object>> nbt) {

        /**
         * Reads the block's NBT from the world on first request and caches it.
         */
        public static Seen of(Block block) {
            BlockState state = BukkitAdapter.adapt(block.getBlockData());
            Supplier<@Nullable Map<String, Object>> nbt = new Supplier<>() {
                // Separates "not yet read" from "read and null", so a block without NBT is queried
                // at most once.
                private boolean read;
                private @Nullable Map<String, Object> value;

                @Override
                public @Nullable Map<String, Object> get() {
                    if (!read) {
                        read = true;
                        // The world is read at the time of the first get call, not when Seen.of
                        // runs.
                        BaseBlock full = BukkitAdapter.adapt(block.getWorld())
                                .getFullBlock(BukkitAdapter.asBlockVector(block.getLocation()));
                        LinCompoundTag tag = full.getNbt();
                        // A missing tag, or one that does not convert to a map, caches null.
                        value = tag == null || !(plain(tag) instanceof Map<?, ?> map) ? null : cast(map);
                    }
                    return value;
                }
            };
            return new Seen(state.getBlockType().id(), BlockMatcher.states(state), nbt);
        }

        /**
         * Uses only the snapshot's block data; its NBT is always null.
         */
        public static Seen of(org.bukkit.block.BlockState snapshot) {
            BlockState state = BukkitAdapter.adapt(snapshot.getBlockData());
            // With NBT always null, NBT-mode filters receive null for the seen side.
            return new Seen(state.getBlockType().id(), BlockMatcher.states(state), () -> null);
        }
    }

    private static Map<String, String> states(BlockState state) {
        Map<String, String> states = new HashMap<>();
        for (Map.Entry<Property<?>, Object> entry : state.getStates().entrySet()) {
            // Filter states and seen states both come through this method, so their values are
            // lowercased strings in the same form.
            states.put(entry.getKey().getName(), String.valueOf(entry.getValue()).toLowerCase(Locale.ROOT));
        }
        return states;
    }

    /**
     * Converts a tag to plain Java values: compounds to maps, lists and arrays to lists,
     * other tags to their value.
     */
    private static @Nullable Object plain(LinTag<?> tag) {
        // Byte, int and long arrays become lists of boxed numbers, shaped like list tags. Numbers,
        // strings and other leaf tags yield tag.value().
        return switch (tag) {
            case LinCompoundTag compound -> {
                Map<String, Object> map = new LinkedHashMap<>();
                compound.value().forEach((key, value) -> map.put(key, plain(value)));
                yield map;
            }
            case LinListTag<?> list -> {
                List<Object> values = new ArrayList<>();
                for (LinTag<?> element : list.value()) values.add(plain(element));
                yield values;
            }
            case LinByteArrayTag bytes -> {
                List<Object> values = new ArrayList<>();
                for (byte b : bytes.value()) values.add(b);
                yield values;
            }
            case LinIntArrayTag ints -> {
                List<Object> values = new ArrayList<>();
                for (int i : ints.value()) values.add(i);
                yield values;
            }
            case LinLongArrayTag longs -> {
                List<Object> values = new ArrayList<>();
                for (long l : longs.value()) values.add(l);
                yield values;
            }
            default -> tag.value();
        };
    }
}
