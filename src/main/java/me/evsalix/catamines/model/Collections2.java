/*
 * Copies lists and maps for the model records, so a record never shares a collection its caller
 * can still change.
 */
package me.evsalix.catamines.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable copies for the compact constructors of the model records.
 */
public final class Collections2 {

    private Collections2() {
    }

    /** An unmodifiable copy of {@code list}; null elements are refused. */
    public static <T> List<T> copy(List<T> list) {
        return List.copyOf(list);
    }

    /**
     * An unmodifiable copy of {@code map} that keeps its iteration order, unlike Map.copyOf, so
     * regions, variants and triggers stay in file order.
     */
    public static <K, V> Map<K, V> orderedCopy(Map<K, V> map) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }
}
