// Stand-in for lin-bus: reads and writes the binary NBT format (a named root compound, big-endian, modified UTF-8).
package org.enginehub.linbus.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.enginehub.linbus.tree.LinByteArrayTag;
import org.enginehub.linbus.tree.LinByteTag;
import org.enginehub.linbus.tree.LinCompoundTag;
import org.enginehub.linbus.tree.LinDoubleTag;
import org.enginehub.linbus.tree.LinFloatTag;
import org.enginehub.linbus.tree.LinIntArrayTag;
import org.enginehub.linbus.tree.LinIntTag;
import org.enginehub.linbus.tree.LinListTag;
import org.enginehub.linbus.tree.LinLongArrayTag;
import org.enginehub.linbus.tree.LinLongTag;
import org.enginehub.linbus.tree.LinRootEntry;
import org.enginehub.linbus.tree.LinShortTag;
import org.enginehub.linbus.tree.LinStringTag;
import org.enginehub.linbus.tree.LinTag;
import org.enginehub.linbus.tree.LinTagType;

public final class LinBinaryIO {
    private LinBinaryIO() {
    }

    public static <R> R readUsing(DataInput input, Function<LinStream, R> transform) throws IOException {
        int id = input.readUnsignedByte();
        if (id != LinTagType.compoundTag().id()) throw new IOException("The root is not a compound but tag " + id);
        String name = input.readUTF();
        return transform.apply(new LinStream(name, read(input, id)));
    }

    public static void write(DataOutput output, LinRootEntry root) throws IOException {
        output.writeByte(LinTagType.compoundTag().id());
        output.writeUTF(root.name());
        write(output, root.value());
    }

    private static LinTag<?> read(DataInput in, int id) throws IOException {
        return switch (id) {
            case 1 -> LinByteTag.of(in.readByte());
            case 2 -> LinShortTag.of(in.readShort());
            case 3 -> LinIntTag.of(in.readInt());
            case 4 -> LinLongTag.of(in.readLong());
            case 5 -> LinFloatTag.of(in.readFloat());
            case 6 -> LinDoubleTag.of(in.readDouble());
            case 7 -> {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                yield LinByteArrayTag.of(bytes);
            }
            case 8 -> LinStringTag.of(in.readUTF());
            case 9 -> {
                int type = in.readUnsignedByte();
                int size = in.readInt();
                List<LinTag<?>> elements = new ArrayList<>();
                for (int i = 0; i < size; i++) elements.add(read(in, type));
                yield LinListTag.of(LinTagType.fromId(type), elements);
            }
            case 10 -> {
                LinCompoundTag.Builder compound = LinCompoundTag.builder();
                for (int type; (type = in.readUnsignedByte()) != 0; ) {
                    compound.put(in.readUTF(), read(in, type));
                }
                yield compound.build();
            }
            case 11 -> {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                yield LinIntArrayTag.of(ints);
            }
            case 12 -> {
                long[] longs = new long[in.readInt()];
                for (int i = 0; i < longs.length; i++) longs[i] = in.readLong();
                yield LinLongArrayTag.of(longs);
            }
            default -> throw new IOException("Unknown tag id " + id);
        };
    }

    private static void write(DataOutput out, LinTag<?> tag) throws IOException {
        switch (tag) {
            case LinByteTag t -> out.writeByte(t.value());
            case LinShortTag t -> out.writeShort(t.value());
            case LinIntTag t -> out.writeInt(t.value());
            case LinLongTag t -> out.writeLong(t.value());
            case LinFloatTag t -> out.writeFloat(t.value());
            case LinDoubleTag t -> out.writeDouble(t.value());
            case LinByteArrayTag t -> {
                out.writeInt(t.value().length);
                out.write(t.value());
            }
            case LinStringTag t -> out.writeUTF(t.value());
            case LinListTag<?> t -> {
                out.writeByte(t.elementType().id());
                out.writeInt(t.value().size());
                for (LinTag<?> element : t.value()) write(out, element);
            }
            case LinCompoundTag t -> {
                for (Map.Entry<String, LinTag<?>> entry : t.value().entrySet()) {
                    out.writeByte(entry.getValue().type().id());
                    out.writeUTF(entry.getKey());
                    write(out, entry.getValue());
                }
                out.writeByte(0);
            }
            case LinIntArrayTag t -> {
                out.writeInt(t.value().length);
                for (int i : t.value()) out.writeInt(i);
            }
            case LinLongArrayTag t -> {
                out.writeInt(t.value().length);
                for (long l : t.value()) out.writeLong(l);
            }
            default -> throw new IllegalArgumentException("Unknown tag " + tag);
        }
    }
}
