/*
 * Holds the raw token and up to three segments of a mine target, with "*" as the wildcard. mines()
 * resolves the first segment to registry mines, and matches() tests a later segment against a
 * defined name.
 */
package me.evsalix.catamines.command.target;

import java.util.List;

import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.runtime.MineRegistry;

import org.jetbrains.annotations.Nullable;

/** Parsed colon-separated target. A segment may be {@code "*"} to indicate all targets of that segment. */
public record CommandTarget(String raw, String mine, @Nullable String second, @Nullable String third) {

    public static final String WILDCARD = "*";

    public boolean isGlobal() {
        return WILDCARD.equals(mine);
    }

    /** The mines this target refers to. */
    public List<Mine> mines(MineRegistry registry) {
        if (isGlobal()) {
            // A global target copies every registered mine into an immutable list.
            return List.copyOf(registry.all());
        }
        // An unknown mine name gives an empty list rather than an error.
        return registry.get(mine).map(List::of).orElse(List.of());
    }

    /** Whether the segment is {@code null}, wildcard or matches the given name.*/
    public static boolean matches(@Nullable String segment, String name) {
        // The comparison is exact and case-sensitive; a null segment counts as matching any name.
        return segment == null || WILDCARD.equals(segment) || segment.equals(name);
    }
}
