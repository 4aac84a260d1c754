// Stand-in for lin-bus: reads SNBT (stringified NBT) text into a tag and writes tags as SNBT.
package org.enginehub.linbus.format.snbt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.enginehub.linbus.stream.LinStream;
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
import org.enginehub.linbus.tree.LinShortTag;
import org.enginehub.linbus.tree.LinStringTag;
import org.enginehub.linbus.tree.LinTag;
import org.enginehub.linbus.tree.LinTagType;

public final class LinStringIO {
    private static final Pattern INTEGER = Pattern.compile("[-+]?\\d+[bBsSlL]?");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[fFdD]?");

    private final String text;
    private int pos;

    private LinStringIO(String text) {
        this.text = text;
    }

    /** Parses the whole text as one tag; malformed text throws IllegalStateException. */
    public static <R> R readFromStringUsing(String snbt, Function<LinStream, R> transform) {
        LinStringIO reader = new LinStringIO(snbt);
        LinTag<?> tag = reader.value();
        if (reader.peek() != 0) throw reader.error("Trailing text");
        return transform.apply(new LinStream("", tag));
    }

    /** SNBT text of a tag that reads back as the same tag; keys outside [A-Za-z0-9._+-] are quoted. */
    public static String writeToString(LinTag<?> tag) {
        return switch (tag) {
            case LinCompoundTag compound -> compound.value().entrySet().stream()
                    .map(e -> (e.getKey().matches("[A-Za-z0-9._+-]+") ? e.getKey() : quote(e.getKey())) + ":" + writeToString(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
            case LinListTag<?> list -> list.value().stream().map(LinStringIO::writeToString).collect(Collectors.joining(",", "[", "]"));
            case LinStringTag string -> quote(string.value());
            case LinByteTag b -> b.value() + "b";
            case LinShortTag s -> s.value() + "s";
            case LinLongTag l -> l.value() + "L";
            case LinFloatTag f -> f.value() + "f";
            case LinDoubleTag d -> d.value() + "d";
            case LinByteArrayTag a -> IntStream.range(0, a.value().length).mapToObj(i -> a.value()[i] + "b").collect(Collectors.joining(",", "[B;", "]"));
            case LinIntArrayTag a -> Arrays.stream(a.value()).mapToObj(String::valueOf).collect(Collectors.joining(",", "[I;", "]"));
            case LinLongArrayTag a -> Arrays.stream(a.value()).mapToObj(l -> l + "L").collect(Collectors.joining(",", "[L;", "]"));
            default -> String.valueOf(tag.value());
        };
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private LinTag<?> value() {
        char c = peek();
        if (c == '{') {
            pos++;
            LinCompoundTag.Builder compound = LinCompoundTag.builder();
            if (!take('}')) {
                do {
                    String key = string();
                    expect(':');
                    compound.put(key, value());
                } while (take(','));
                expect('}');
            }
            return compound.build();
        }
        if (c == '[') {
            pos++;
            if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(text.charAt(pos)) >= 0) {
                return array(text.charAt((pos += 2) - 2));
            }
            List<LinTag<?>> elements = new ArrayList<>();
            if (!take(']')) {
                do elements.add(value()); while (take(','));
                expect(']');
            }
            LinTagType<?> type = elements.isEmpty() ? LinTagType.fromId(0) : elements.getFirst().type();
            try {
                return LinListTag.of(type, elements);
            } catch (IllegalArgumentException e) {
                throw error("Mixed list");
            }
        }
        if (c == '"' || c == '\'') return LinStringTag.of(string());
        String token = token();
        if (INTEGER.matcher(token).matches()) {
            char suffix = Character.toLowerCase(token.charAt(token.length() - 1));
            String digits = Character.isDigit(suffix) ? token : token.substring(0, token.length() - 1);
            return switch (suffix) {
                case 'b' -> LinByteTag.of(Byte.parseByte(digits));
                case 's' -> LinShortTag.of(Short.parseShort(digits));
                case 'l' -> LinLongTag.of(Long.parseLong(digits));
                default -> LinIntTag.of(Integer.parseInt(digits));
            };
        }
        if (DECIMAL.matcher(token).matches()) {
            char suffix = Character.toLowerCase(token.charAt(token.length() - 1));
            String digits = Character.isDigit(suffix) || suffix == '.' ? token : token.substring(0, token.length() - 1);
            return suffix == 'f' ? LinFloatTag.of(Float.parseFloat(digits)) : LinDoubleTag.of(Double.parseDouble(digits));
        }
        if (token.equals("true") || token.equals("false")) return LinByteTag.of((byte) (token.equals("true") ? 1 : 0));
        return LinStringTag.of(token);
    }

    private LinTag<?> array(char kind) {
        List<Number> numbers = new ArrayList<>();
        if (!take(']')) {
            do {
                if (!(value().value() instanceof Number number)) throw error("Not a number");
                numbers.add(number);
            } while (take(','));
            expect(']');
        }
        int n = numbers.size();
        return switch (kind) {
            case 'B' -> {
                byte[] bytes = new byte[n];
                for (int i = 0; i < n; i++) bytes[i] = numbers.get(i).byteValue();
                yield LinByteArrayTag.of(bytes);
            }
            case 'I' -> LinIntArrayTag.of(numbers.stream().mapToInt(Number::intValue).toArray());
            default -> LinLongArrayTag.of(numbers.stream().mapToLong(Number::longValue).toArray());
        };
    }

    /** A quoted string with backslash escapes, or an unquoted token. */
    private String string() {
        char quote = peek();
        if (quote != '"' && quote != '\'') return token();
        pos++;
        StringBuilder sb = new StringBuilder();
        for (char c; (c = next()) != quote; ) {
            sb.append(c == '\\' ? next() : c);
        }
        return sb.toString();
    }

    private String token() {
        int start = pos;
        // Character.isLetterOrDigit also lets non-ASCII letters and digits into unquoted tokens in
        // this stub, whereas SNBT unquoted strings take only ASCII letters, digits and the
        // characters _-.+.
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "._+-".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        if (start == pos) throw error("Expected a value");
        return text.substring(start, pos);
    }

    private char next() {
        if (pos >= text.length()) throw error("Unexpected end");
        return text.charAt(pos++);
    }

    /** The next non-blank character without taking it, 0 at the end. */
    private char peek() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private boolean take(char c) {
        if (peek() != c) return false;
        pos++;
        return true;
    }

    private void expect(char c) {
        if (!take(c)) throw error("Expected '" + c + "'");
    }

    private IllegalStateException error(String what) {
        return new IllegalStateException(what + " at position " + pos + ": " + text);
    }
}
