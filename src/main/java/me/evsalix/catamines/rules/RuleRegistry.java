/*
 * Keeps three separate lookup tables for actions, targeters and conditions, keyed by lower-cased
 * name. Registration stores a component under its name and every alias, lookups lower-case the
 * query the same way, and the name listings return sorted snapshots that include the aliases.
 */
package me.evsalix.catamines.rules;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Case-insensitive map of every rule component name (and alias) to its implementation.
 */
public final class RuleRegistry {

    /**
     * Concurrent maps let lookups run while registrations are still being added; every key is
     * lower-cased with Locale.ROOT, so the default locale cannot change how names match.
     */
    private final Map<String, RuleComponents.Action> actions = new ConcurrentHashMap<>();
    private final Map<String, RuleComponents.Targeter> targeters = new ConcurrentHashMap<>();
    private final Map<String, RuleComponents.Condition> conditions = new ConcurrentHashMap<>();

    public void registerAction(RuleComponents.Action action, String name, String... aliases) {
        put(actions, action, name, aliases);
    }

    public void registerTargeter(RuleComponents.Targeter targeter, String name, String... aliases) {
        put(targeters, targeter, name, aliases);
    }

    public void registerCondition(RuleComponents.Condition condition, String name, String... aliases) {
        put(conditions, condition, name, aliases);
    }

    @Nullable
    public RuleComponents.Action action(String name) {
        // Returns null for an unknown name; "SetVar" and "setvar" find the same entry.
        return actions.get(name.toLowerCase(Locale.ROOT));
    }

    @Nullable
    public RuleComponents.Targeter targeter(String name) {
        return targeters.get(name.toLowerCase(Locale.ROOT));
    }

    @Nullable
    public RuleComponents.Condition condition(String name) {
        return conditions.get(name.toLowerCase(Locale.ROOT));
    }

    public Set<String> actionNames() {
        // A sorted copy, so aliases show up as their own entries and changes to the returned set
        // do not reach the registry.
        return new TreeSet<>(actions.keySet());
    }

    public Set<String> targeterNames() {
        return new TreeSet<>(targeters.keySet());
    }

    public Set<String> conditionNames() {
        return new TreeSet<>(conditions.keySet());
    }

    /**
     * A later registration replaces an earlier one under the same lower-cased key, so an alias
     * that clashes with another component's name takes that key over.
     */
    private static <T> void put(Map<String, T> map, T component, String name, String... aliases) {
        map.put(name.toLowerCase(Locale.ROOT), component);
        for (String alias : aliases) {
            map.put(alias.toLowerCase(Locale.ROOT), component);
        }
    }
}
