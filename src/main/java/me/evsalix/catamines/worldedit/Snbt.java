/*
 * Writes linbus tags as SNBT, the text BaseBlockParser and item component strings read back.
 * Compounds keep their key order; keys stay bare when they only hold SNBT's unquoted characters
 * and are quoted otherwise. Strings are always double-quoted with backslash escapes. Numbers carry
 * their type suffix, and arrays their B;, I; or L; prefix, so a tag reads back as the same type.
 */
package me.evsalix.catamines.worldedit;

import java.util.Map;
import java.util.regex.Pattern;

import org.enginehub.linbus.tree.LinByteArrayTag;
import org.enginehub.linbus.tree.LinByteTag;
import org.enginehub.linbus.tree.LinCompoundTag;
import org.enginehub.linbus.tree.LinDoubleTag;
import org.enginehub.linbus.tree.LinFloatTag;
import org.enginehub.linbus.tree.LinIntArrayTag;
import org.enginehub.linbus.tree.LinListTag;
import org.enginehub.linbus.tree.LinLongArrayTag;
import org.enginehub.linbus.tree.LinLongTag;
import org.enginehub.linbus.tree.LinShortTag;
import org.enginehub.linbus.tree.LinStringTag;
import org.enginehub.linbus.tree.LinTag;

/**
 * Turns NBT tags into SNBT text ({@code {CustomName:"x",Items:[{Slot:0b,count:1}]}}).
 */
public final class Snbt {

    /** Characters a key may hold without quotes. */
    private static final Pattern BARE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private Snbt() {
    }

    /**
     * The SNBT text of a tag.
     */
    public static String write(LinTag<?> tag) {
        var sb = new StringBuilder();
        write(sb, tag);
        return sb.toString();
    }

    private static void write(StringBuilder sb, LinTag<?> tag) {
        // Ints and other leaf tags not matched below are written by their value alone, e.g. 5.
        switch (tag) {
            case LinCompoundTag compound -> {
                sb.append('{');
                // For example, {"minecraft:profile":{name:"Steve"}}; the ':' forces quotes.
                for (Map.Entry<String, LinTag<?>> entry : compound.value().entrySet()) {
                    String key = entry.getKey();
                    sb.append(BARE_KEY.matcher(key).matches() ? key : quote(key)).append(':');
                    write(sb, entry.getValue());
                    sb.append(',');
                }
                close(sb, '}');
            }
            case LinListTag<?> list -> {
                sb.append('[');
                for (LinTag<?> element : list.value()) {
                    write(sb, element);
                    sb.append(',');
                }
                close(sb, ']');
            }
            case LinStringTag string -> sb.append(quote(string.value()));
            case LinByteTag b -> sb.append(b.value()).append('b');
            case LinShortTag s -> sb.append(s.value()).append('s');
            case LinLongTag l -> sb.append(l.value()).append('L');
            case LinFloatTag f -> sb.append(f.value()).append('f');
            case LinDoubleTag d -> sb.append(d.value()).append('d');
            case LinByteArrayTag bytes -> {
                sb.append("[B;");
                for (byte b : bytes.value()) sb.append(b).append("b,");
                close(sb, ']');
            }
            case LinIntArrayTag ints -> {
                sb.append("[I;");
                for (int i : ints.value()) sb.append(i).append(',');
                close(sb, ']');
            }
            case LinLongArrayTag longs -> {
                sb.append("[L;");
                for (long l : longs.value()) sb.append(l).append("L,");
                close(sb, ']');
            }
            default -> sb.append(tag.value());
        }
    }

    /** Ends a container: its trailing ',' becomes the closing bracket, or the bracket follows an empty one. */
    private static void close(StringBuilder sb, char bracket) {
        int last = sb.length() - 1;
        if (sb.charAt(last) == ',') {
            sb.setCharAt(last, bracket);
        } else {
            sb.append(bracket);
        }
    }

    /** Double quotes around the text, with '\' and '"' escaped by a backslash. */
    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
