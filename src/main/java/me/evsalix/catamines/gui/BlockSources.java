/*
 * Turns a Bukkit item or a placed block into a block string through BlockStrings. Items are read
 * from their serialized NBT. World blocks are read as WorldEdit full blocks, keeping only the
 * states that differ from the defaults, together with any block NBT.
 */
package me.evsalix.catamines.gui;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import me.evsalix.catamines.worldedit.BlockStrings;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.enginehub.linbus.stream.LinBinaryIO;
import org.enginehub.linbus.tree.LinRootEntry;

// Turns a Bukkit item or block into a WorldEdit block string the engine can parse.
final class BlockSources {
    private BlockSources() {
    }

    // Reads the item's serialized NBT to build its block string; falls back to the bare
    // type id if that fails.
    static String fromItem(final ItemStack item) {
        // The minimal key drops the default "minecraft:" namespace and doubles as the fallback
        // result.
        final String id = item.getType().getKey().asMinimalString();
        try (final DataInputStream in = new DataInputStream(
                new GZIPInputStream(new ByteArrayInputStream(item.serializeAsBytes())))) {
            final LinRootEntry root = LinBinaryIO.readUsing(in, s -> LinRootEntry.readFrom(s));
            return BlockStrings.fromItem(root.value(), id);
        } catch (final IOException | RuntimeException e) {
            // Any read or conversion failure returns the bare type id, so an item always yields a
            // string.
            return id;
        }
    }

    static String fromWorld(final Block block) {
        final var world = BukkitAdapter.adapt(block.getWorld());
        final BaseBlock full = world.getFullBlock(BukkitAdapter.asBlockVector(block.getLocation()));
        final BlockState state = full.toImmutableState();
        final BlockState defaults = state.getBlockType().getDefaultState();
        // Only properties that differ from the type's default state are kept, with their values
        // lowercased; a block in its default state gives an empty map.
        final Map<String, String> states = new LinkedHashMap<>();
        for (final Map.Entry<Property<?>, Object> entry : state.getStates().entrySet()) {
            if (!Objects.equals(entry.getValue(), defaults.getState(entry.getKey()))) {
                states.put(entry.getKey().getName(), String.valueOf(entry.getValue()).toLowerCase(Locale.ROOT));
            }
        }
        return BlockStrings.fromWorld(state.getBlockType().id(), states, full.getNbt());
    }
}
