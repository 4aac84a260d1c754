// Stand-in for WorldEdit: the one built-in schematic format, a gzipped binary NBT compound.
package com.sk89q.worldedit.extent.clipboard.io;

import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.enginehub.linbus.stream.LinBinaryIO;
import org.enginehub.linbus.tree.LinByteArrayTag;
import org.enginehub.linbus.tree.LinCompoundTag;
import org.enginehub.linbus.tree.LinIntArrayTag;
import org.enginehub.linbus.tree.LinIntTag;
import org.enginehub.linbus.tree.LinListTag;
import org.enginehub.linbus.tree.LinRootEntry;
import org.enginehub.linbus.tree.LinShortTag;
import org.enginehub.linbus.tree.LinTag;
import org.enginehub.linbus.tree.LinTagType;

/**
 * Root "Schematic": Width, Height, Length (short); Offset and Origin ([I;x,y,z] of the minimum point
 * and the origin); Palette (block string to int index); BlockData (varint indices, x fastest, then z,
 * then y); BlockEntities ([{Pos:[I;x,y,z] from the minimum point, Data:{block NBT}}]).
 */
public enum BuiltInClipboardFormat implements ClipboardFormat {
    SPONGE_SCHEMATIC;

    @Override
    public Set<String> getAliases() {
        return Set.of("sponge", "schem");
    }

    @Override
    public String getPrimaryFileExtension() {
        return "schem";
    }

    @Override
    public ClipboardReader getReader(InputStream in) {
        return new ClipboardReader() {
            @Override
            public Clipboard read() throws IOException {
                try {
                    return decode(in);
                } catch (IOException | RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e.getMessage(), e);
                }
            }

            @Override
            public void close() throws IOException {
                in.close();
            }
        };
    }

    @Override
    public ClipboardWriter getWriter(OutputStream out) {
        return new ClipboardWriter() {
            @Override
            public void write(Clipboard clipboard) throws IOException {
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                LinBinaryIO.write(new DataOutputStream(gzip), new LinRootEntry("Schematic", encode(clipboard)));
                gzip.finish();
            }

            @Override
            public void close() throws IOException {
                out.close();
            }
        };
    }

    private static LinCompoundTag encode(Clipboard clipboard) {
        BlockVector3 min = clipboard.getMinimumPoint();
        BlockVector3 size = clipboard.getDimensions();
        Map<String, Integer> palette = new LinkedHashMap<>();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        var entities = LinListTag.builder(LinTagType.compoundTag());
        for (int y = 0; y < size.y(); y++) {
            for (int z = 0; z < size.z(); z++) {
                for (int x = 0; x < size.x(); x++) {
                    BaseBlock block = clipboard.getFullBlock(BlockVector3.at(min.x() + x, min.y() + y, min.z() + z));
                    int index = palette.computeIfAbsent(block.toImmutableState().getAsString(), k -> palette.size());
                    for (; index >= 0x80; index >>>= 7) data.write(index & 0x7F | 0x80);
                    data.write(index);
                    if (block.getNbt() != null) {
                        entities.add(LinCompoundTag.builder().put("Pos", LinIntArrayTag.of(x, y, z))
                                .put("Data", block.getNbt()).build());
                    }
                }
            }
        }
        var paletteTag = LinCompoundTag.builder();
        palette.forEach((block, index) -> paletteTag.put(block, LinIntTag.of(index)));
        return LinCompoundTag.builder()
                .put("Width", LinShortTag.of((short) size.x()))
                .put("Height", LinShortTag.of((short) size.y()))
                .put("Length", LinShortTag.of((short) size.z()))
                .put("Offset", LinIntArrayTag.of(min.x(), min.y(), min.z()))
                .put("Origin", LinIntArrayTag.of(clipboard.getOrigin().x(), clipboard.getOrigin().y(), clipboard.getOrigin().z()))
                .put("Palette", paletteTag.build())
                .put("BlockData", LinByteArrayTag.of(data.toByteArray()))
                .put("BlockEntities", entities.build())
                .build();
    }

    private static Clipboard decode(InputStream in) throws Exception {
        LinCompoundTag root = LinBinaryIO.readUsing(new DataInputStream(new GZIPInputStream(in)), LinCompoundTag::readFrom);
        int width = tag(root, "Width", LinShortTag.class).value();
        int height = tag(root, "Height", LinShortTag.class).value();
        int length = tag(root, "Length", LinShortTag.class).value();
        int[] offset = tag(root, "Offset", LinIntArrayTag.class).value();
        int[] origin = tag(root, "Origin", LinIntArrayTag.class).value();
        LinCompoundTag paletteTag = tag(root, "Palette", LinCompoundTag.class);
        BlockState[] palette = new BlockState[paletteTag.value().size()];
        for (Map.Entry<String, LinTag<?>> entry : paletteTag.value().entrySet()) {
            palette[(Integer) entry.getValue().value()] = BlockState.get(entry.getKey());
        }
        // block NBT keyed by the block's place in BlockData
        Map<Integer, LinCompoundTag> nbt = new HashMap<>();
        LinListTag<?> entities = tag(root, "BlockEntities", LinListTag.class);
        for (LinTag<?> entity : entities.value()) {
            int[] pos = tag((LinCompoundTag) entity, "Pos", LinIntArrayTag.class).value();
            nbt.put((pos[1] * length + pos[2]) * width + pos[0], tag((LinCompoundTag) entity, "Data", LinCompoundTag.class));
        }

        BlockVector3 min = BlockVector3.at(offset[0], offset[1], offset[2]);
        BlockArrayClipboard clipboard = new BlockArrayClipboard(new CuboidRegion(null, min,
                BlockVector3.at(offset[0] + width - 1, offset[1] + height - 1, offset[2] + length - 1)));
        clipboard.setOrigin(BlockVector3.at(origin[0], origin[1], origin[2]));
        byte[] data = tag(root, "BlockData", LinByteArrayTag.class).value();
        int read = 0;
        for (int i = 0; i < width * height * length; i++) {
            int index = 0;
            for (int shift = 0; ; shift += 7) {
                byte b = data[read++];
                index |= (b & 0x7F) << shift;
                if (b >= 0) break;
            }
            int x = i % width;
            int z = i / width % length;
            int y = i / width / length;
            clipboard.setBlock(BlockVector3.at(offset[0] + x, offset[1] + y, offset[2] + z), palette[index].toBaseBlock(nbt.get(i)));
        }
        return clipboard;
    }

    private static <T> T tag(LinCompoundTag compound, String name, Class<T> type) throws IOException {
        LinTag<?> tag = compound.value().get(name);
        if (!type.isInstance(tag)) throw new IOException("Missing or malformed " + name);
        return type.cast(tag);
    }
}
