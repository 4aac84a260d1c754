/*
 * Pairs a named rule body with its declared parameters and freezes the parameter map.
 */
package me.evsalix.catamines.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A reusable rule and the params it declares.
 *
 * @param params declared parameter names in order, each with an optional default
 * @param rule   the rule body
 */
public record LibraryRule(String name, Map<String, @Nullable String> params, Triggers.Rule rule) {

    public LibraryRule {
        // A LinkedHashMap copy keeps the declaration order and allows null defaults, which
        // Map.copyOf would reject.
        params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
    }
}
