/*
 * Produces block input strings in the syntax BaseBlockParser reads: an id without the minecraft
 * namespace, an optional [key=value,...] state list, then SNBT from Snbt.write. fromItem and
 * fromWorld gather states and NBT from item components or block entity data, drop position keys,
 * and hand off to of. of prunes empty compounds and lists before writing. typeOf recovers the bare
 * lowercase type from such a string.
 */
package me.evsalix.catamines.worldedit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.enginehub.linbus.tree.LinCompoundTag;
import org.enginehub.linbus.tree.LinListTag;
import org.enginehub.linbus.tree.LinNumberTag;
import org.enginehub.linbus.tree.LinStringTag;
import org.enginehub.linbus.tree.LinTag;
import org.enginehub.linbus.tree.LinTagType;
import org.jetbrains.annotations.Nullable;

/**
 * Builds block input strings from block ids, state maps, NBT tags and item components.
 */
public final class BlockStrings {

    /**
     * Keys tied to a block's position and entity id, which are removed from copied block entity
     * data.
     */
    private static final Set<String> POSITION_KEYS = Set.of("x", "y", "z", "id", "keepPacked");

    private BlockStrings() {
    }

    /**
     * Assembles a full block input: id, states in {@code [key=value]} form, NBT in SNBT.
     */
    public static String of(String id, Map<String, String> states, @Nullable LinCompoundTag nbt) {
        // Only the "minecraft:" prefix is stripped; other namespaces stay.
        var sb = new StringBuilder(minimal(id));
        if (!states.isEmpty()) {
            sb.append('[');
            states.forEach((key, value) -> sb.append(key).append('=').append(value).append(','));
            // Every pair ends with ',', so the last comma becomes ']'. For example, {facing=north,
            // waterlogged=false} gives "[facing=north,waterlogged=false]" in map iteration order.
            sb.setCharAt(sb.length() - 1, ']');
        }
        // If pruning leaves nothing, no braces are written at all.
        LinCompoundTag pruned = nbt == null ? null : prune(nbt);
        if (pruned != null) {
            sb.append(Snbt.write(pruned));
        }
        return sb.toString();
    }

    /**
     * Drops compounds and lists that end up empty; returns null if nothing remains.
     */
    private static @Nullable LinCompoundTag prune(LinCompoundTag compound) {
        // Recursive. For example, {Items:[], CustomName:"x"} becomes {CustomName:"x"}, and
        // {display:{}} becomes null.
        var kept = LinCompoundTag.builder();
        boolean any = false;
        for (var entry : compound.value().entrySet()) {
            LinTag<?> value = prune(entry.getValue());
            if (value != null) {
                kept.put(entry.getKey(), value);
                any = true;
            }
        }
        return any ? kept.build() : null;
    }

    private static @Nullable LinTag<?> prune(LinTag<?> tag) {
        if (tag instanceof LinCompoundTag compound) {
            return prune(compound);
        }
        if (tag instanceof LinListTag<?> list) {
            List<LinTag<?>> kept = new ArrayList<>();
            for (LinTag<?> element : list.value()) {
                LinTag<?> value = prune(element);
                if (value != null) {
                    kept.add(value);
                }
            }
            // A list that is emptied by pruning is removed; otherwise it keeps its original
            // element type.
            return kept.isEmpty() ? null : LinListTag.of(list.elementType(), kept);
        }
        // Non-container tags are always kept as they are, even empty strings.
        return tag;
    }

    /**
     * Maps an item to a block input, carrying over its block state, block entity data,
     * profile and container contents.
     */
    public static String fromItem(LinCompoundTag item, String blockId) {
        var components = item.findTag("components", LinTagType.compoundTag());
        if (components == null) {
            return minimal(blockId);
        }
        Map<String, String> states = new LinkedHashMap<>();
        var nbt = LinCompoundTag.builder();
        var blockState = components.findTag("minecraft:block_state", LinTagType.compoundTag());
        if (blockState != null) {
            blockState.value().forEach((key, value) -> {
                // Only string-valued entries become states; other tag types are skipped.
                if (value instanceof LinStringTag string) {
                    states.put(key, string.value());
                }
            });
        }
        var entityData = components.findTag("minecraft:block_entity_data", LinTagType.compoundTag());
        if (entityData != null) {
            entityData.value().forEach((key, value) -> {
                if (!POSITION_KEYS.contains(key)) {
                    nbt.put(key, value);
                }
            });
        }
        // Copied unchanged under "profile", the same key BaseBlockParser builds for player heads.
        LinTag<?> profile = components.value().get("minecraft:profile");
        if (profile != null) {
            nbt.put("profile", profile);
        }
        if (components.value().get("minecraft:container") instanceof LinListTag<?> container) {
            var items = LinListTag.builder(LinTagType.compoundTag());
            for (LinTag<?> entry : container.value()) {
                if (entry instanceof LinCompoundTag slot
                        && slot.value().get("slot") instanceof LinNumberTag<?> number
                        && slot.value().get("item") instanceof LinCompoundTag stack) {
                    // Each entry needs a numeric slot and a compound item, or it is skipped. For
                    // example, {slot:3, item:{id:..,count:1}} becomes the item plus Slot:3b; the
                    // slot is narrowed with byteValue.
                    items.add(stack.toBuilder().putByte("Slot", number.value().byteValue()).build());
                }
            }
            // Added even when empty; prune in of then drops an empty list.
            nbt.put("Items", items.build());
        }
        return of(blockId, states, nbt.build());
    }

    /**
     * Block input for a block in the world, with position keys dropped from its NBT;
     * an empty block entity yields no trailing braces.
     */
    public static String fromWorld(String id, Map<String, String> states, @Nullable LinCompoundTag nbt) {
        if (nbt == null) {
            return of(id, states, null);
        }
        var kept = LinCompoundTag.builder();
        nbt.value().forEach((key, value) -> {
            if (!POSITION_KEYS.contains(key)) {
                kept.put(key, value);
            }
        });
        // If only position keys were present, kept is empty, prune returns null, and no braces
        // follow.
        return of(id, states, kept.build());
    }

    /**
     * The lowercase block type of an input, without states, NBT or the minecraft namespace.
     */
    public static String typeOf(String block) {
        // Splits at the first '[', '{' or '|', then lowercases before stripping. For example,
        // "Minecraft:Chest[facing=north]" gives "chest".
        return minimal(block.split("[\\[{|]", 2)[0].trim().toLowerCase(Locale.ROOT));
    }

    private static String minimal(String id) {
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }
}
