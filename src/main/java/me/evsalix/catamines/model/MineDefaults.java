/*
 * Holds the settings and triggers shared by all mines, and applyTo merges them into a mine to
 * produce a new MineDefinition with everything else copied.
 */
package me.evsalix.catamines.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Settings and triggers inherited by every mine, between per-mine overrides and the built-in
 * defaults.
 */
public record MineDefaults(MineSettings settings, Triggers triggers) {

    public static final MineDefaults NONE = new MineDefaults(MineSettings.NONE, Triggers.NONE);

    public MineDefaults {
        Objects.requireNonNull(settings);
        Objects.requireNonNull(triggers);
    }

    /**
     * The mine with these defaults filled in. Settings resolve from the mine, then these defaults,
     * then the built-in ones; trigger rules start from the defaults, and the mine's rules replace
     * those under the same key. Empty rule lists are dropped.
     */
    public MineDefinition applyTo(MineDefinition mine) {
        // Settings fall back in layers: the mine's own values first, then these defaults, then the
        // built-in ones.
        MineSettings settings = mine.settings().orElse(this.settings).orElse(MineSettings.BUILT_IN);
        Map<String, List<Triggers.Rule>> rules = new LinkedHashMap<>(triggers.rules());
        // The mine replaces whole rule lists key by key, so its rules under a key are not appended
        // to the defaults.
        rules.putAll(mine.triggers().rules());
        // An empty list from the mine replaces the default's list and is then removed, so that key
        // ends up with no rules.
        rules.values().removeIf(List::isEmpty);
        return new MineDefinition(mine.name(), mine.displayName(), mine.regions(), mine.variants(),
                mine.variantsRoll(), mine.reset(),
                rules.isEmpty() ? Triggers.NONE : new Triggers(rules), settings, mine.icon());
    }
}
