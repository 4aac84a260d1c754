/*
 * Converts WorldEdit-style percent patterns such as 50%stone,50%oak_log[axis=x] into block list
 * entries, so a step written as a pattern can be edited like a block list. Anything beyond plain
 * blocks with a percent (masks, #-patterns, blocks without a percent) is left to WorldEdit.
 */
package me.evsalix.catamines.model.yaml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.evsalix.catamines.model.BlockEntry;
import me.evsalix.catamines.model.Triggers;

/**
 * {@code 50%stone,50%dirt} as block entries weighted 50 and 50.
 */
public final class PercentPattern {

    /** One part: a percent, then a block id with optional states and NBT. */
    private static final Pattern PART = Pattern.compile(
            "(\\d+(?:\\.\\d+)?)%([A-Za-z0-9_:.-]+(?:\\[[^\\]]*])?(?:\\{.*})?)");

    private PercentPattern() {
    }

    /**
     * The entries of {@code pattern}, or empty when any part isn't {@code N%block} with N above 0.
     * Commas inside [states] or {nbt} don't split parts.
     */
    public static Optional<List<BlockEntry>> toBlocks(String pattern) {
        List<BlockEntry> entries = new ArrayList<>();
        for (String part : split(pattern)) {
            Matcher m = PART.matcher(part.trim());
            if (!m.matches() || Double.parseDouble(m.group(1)) <= 0) {
                return Optional.empty();
            }
            entries.add(new BlockEntry(m.group(2), Double.parseDouble(m.group(1)), Triggers.NONE));
        }
        return entries.isEmpty() ? Optional.empty() : Optional.of(entries);
    }

    /** Splits on commas that are outside brackets and braces. */
    private static List<String> split(String pattern) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(pattern.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(pattern.substring(start));
        return parts;
    }
}
