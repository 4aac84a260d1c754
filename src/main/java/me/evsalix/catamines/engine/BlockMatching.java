/*
 * Parses the bracketed state list of a block string into a lowercase key/value map, and checks
 * such states, and nested values made of maps, lists, numbers and other objects, against actual
 * data by subset rules. Every method is static and no state is shared. The output of writtenStates
 * fits the wanted side of statesMatch, since its keys are already lowercased.
 */
package me.evsalix.catamines.engine;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * State matching over written block data strings
 * ({@code minecraft:oak_log[axis=x]}). Pure string/NBT logic.
 */
public final class BlockMatching {
    private BlockMatching() {
    }

    /**
     * The states a written block string pins down, lowercase. Only what appears
     * inside the first {@code [...]} counts; a {@code {} or {@code |} before it,
     * or no brackets at all, yields no states.
     */
    public static Map<String, String> writtenStates(String input) {
        Map<String, String> states = new LinkedHashMap<>();
        String blockData = input.trim();

        // The scan stops at the first '[' or bails out on '{' or '|', so brackets that come after
        // either of those are never read as states.
        int open = -1;
        for (int i = 0; i < blockData.length(); i++) {
            char c = blockData.charAt(i);
            if (c == '[') {
                open = i;
                break;
            }
            if (c == '{' || c == '|') {
                return states;
            }
        }
        if (open < 0) {
            return states;
        }
        // Only the first ']' after the opening bracket closes the list; an unclosed bracket gives
        // no states.
        int close = blockData.indexOf(']', open);
        if (close < 0) {
            return states;
        }

        // Example: "minecraft:oak_log[Axis=X, foo, =y]" yields {axis=x}. Parts with no '=' or an
        // empty key (eq == 0) are skipped. A repeated key keeps its first position but takes the
        // last value.
        for (String part : blockData.substring(open + 1, close).split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                states.put(
                        part.substring(0, eq).trim().toLowerCase(Locale.ROOT),
                        part.substring(eq + 1).trim().toLowerCase(Locale.ROOT));
            }
        }
        return states;
    }

    /** Whether every state pinned by {@code wanted} matches {@code actual}, ignoring case; states left unstated always match. */
    public static boolean statesMatch(Map<String, String> wanted, Map<String, String> actual) {
        return wanted.entrySet().stream()
                .allMatch(state -> {
                    // Keys are looked up exactly, so only values ignore case. An empty wanted map
                    // matches any actual map.
                    String value = actual.get(state.getKey());
                    return value != null && value.equalsIgnoreCase(state.getValue());
                });
    }

    /**
     * Superset comparison over NBT values: every key {@code wanted} explicitly
     * states must match {@code actual}, nested compounds recursive; other keys
     * on {@code actual} are ignored. Lists match when each element of
     * {@code wanted} has something matching it in {@code actual}. Numbers
     * compare numerically: integral types exactly, anything else within a
     * small relative tolerance, so {@code 3} and {@code 3.0} match.
     */
    public static boolean nbtContains(@Nullable Object actual, @Nullable Object wanted) {
        if (wanted == null) {
            return true;
        }
        if (actual == null) {
            return false;
        }

        if (wanted instanceof Map<?, ?> wantedMap) {
            if (!(actual instanceof Map<?, ?> actualMap)) {
                return false;
            }
            for (var entry : wantedMap.entrySet()) {
                // containsKey is checked separately because a wanted key mapped to null would
                // otherwise pass the recursive call; the key must still exist in actual.
                if (!actualMap.containsKey(entry.getKey())
                        || !nbtContains(actualMap.get(entry.getKey()), entry.getValue())) {
                    return false;
                }
            }
            return true;
        }

        if (wanted instanceof List<?> wantedList) {
            if (!(actual instanceof List<?> actualList)) {
                return false;
            }
            for (Object element : wantedList) {
                // One actual element may satisfy several wanted elements, so order and counts are
                // ignored: wanted [1, 1] matches actual [1].
                if (actualList.stream().noneMatch(candidate -> nbtContains(candidate, element))) {
                    return false;
                }
            }
            return true;
        }

        if (wanted instanceof Number wantedNumber) {
            if (!(actual instanceof Number actualNumber)) {
                return false;
            }
            if (integral(wantedNumber) && integral(actualNumber)) {
                return wantedNumber.longValue() == actualNumber.longValue();
            }
            // Example: wanted Integer 3 and actual Double 3.0 are not both integral, so |3 - 3.0|
            // = 0 is compared to 1e-6 × 3. When |wanted| is below 1, the tolerance stays an
            // absolute 1e-6.
            return Math.abs(wantedNumber.doubleValue() - actualNumber.doubleValue())
                    <= 1.0E-6 * Math.max(1.0, Math.abs(wantedNumber.doubleValue()));
        }

        // Strings, booleans and any other leaf compare by equals, so case and type both matter
        // here.
        return wanted.equals(actual);
    }

    /**
     * Only these four boxed types count as integral; Float, Double and any other Number go through
     * the tolerance check.
     */
    private static boolean integral(Number number) {
        return number instanceof Byte || number instanceof Short
                || number instanceof Integer || number instanceof Long;
    }
}
