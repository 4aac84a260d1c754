/*
 * Holds an immutable mine: named regions, weighted variants and their roll mode, reset conditions,
 * triggers, settings and an optional icon. Every change method returns a new MineDefinition with
 * all other fields passed through. The methods that edit regions or variants work on a
 * LinkedHashMap copy, so entry order is kept. The canonical constructor requires the object fields
 * to be non-null and passes the region and variant maps through Collections2.orderedCopy.
 */
package me.evsalix.catamines.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A mine: its regions plus the variants rolled when it is built or reset, its reset conditions,
 * triggers and settings.
 *
 * @param variantsRoll how the listed variants are rolled
 * @param settings     this mine's settings
 * @param triggers     this mine's triggers
 * @param icon         menu icon; {@code null} = none set
 */
public record MineDefinition(
        String name,
        String displayName,
        Map<String, RegionDefinition> regions,
        Map<String, Variant> variants,
        RollMode variantsRoll,
        ResetConditions reset,
        Triggers triggers,
        MineSettings settings,
        @Nullable String icon) {

    /** The mine file format version. */
    public static final int FORMAT_VERSION = 1;

    public MineDefinition {
        Objects.requireNonNull(name);
        Objects.requireNonNull(displayName);
        regions = Collections2.orderedCopy(regions);
        variants = Collections2.orderedCopy(variants);
        Objects.requireNonNull(variantsRoll);
        Objects.requireNonNull(reset);
        Objects.requireNonNull(triggers);
        Objects.requireNonNull(settings);
    }

    /** Iconless mine. */
    public MineDefinition(
            String name,
            String displayName,
            Map<String, RegionDefinition> regions,
            Map<String, Variant> variants,
            RollMode variantsRoll,
            ResetConditions reset,
            Triggers triggers,
            MineSettings settings) {
        this(name, displayName, regions, variants, variantsRoll, reset, triggers, settings, null);
    }

    /** The same mine with one field changed. */
    public MineDefinition withIcon(@Nullable String icon) {
        // Passing null clears the icon.
        return new MineDefinition(name, displayName, regions, variants, variantsRoll,
                reset, triggers, settings, icon);
    }

    public MineDefinition withName(String name) {
        return new MineDefinition(name, displayName, regions, variants, variantsRoll,
                reset, triggers, settings, icon);
    }

    public MineDefinition withDisplayName(String displayName) {
        return new MineDefinition(name, displayName, regions, variants, variantsRoll,
                reset, triggers, settings, icon);
    }

    /** The mine with {@code region} under {@code regionName} — added or replaced in place. */
    public MineDefinition withRegion(String regionName, RegionDefinition region) {
        var copy = new LinkedHashMap<>(regions);
        // LinkedHashMap.put on an existing key keeps that key's position and swaps only the value.
        copy.put(regionName, region);
        return new MineDefinition(name, displayName, copy, variants, variantsRoll,
                reset, triggers, settings, icon);
    }

    /** The mine with {@code variant} under {@code variantName} — added or replaced in place. */
    public MineDefinition withVariant(String variantName, Variant variant) {
        var copy = new LinkedHashMap<>(variants);
        copy.put(variantName, variant);
        return new MineDefinition(name, displayName, regions, copy, variantsRoll,
                reset, triggers, settings, icon);
    }

    /** The mine with one variant's key renamed, keeping its position and layout. */
    public MineDefinition withVariantRenamed(String from, String to) {
        var copy = new LinkedHashMap<String, Variant>();
        // If from is absent, the copy is unchanged. If to already names another variant, both land
        // on one key at the earlier position, the later variant wins, and the map shrinks by one.
        variants.forEach((key, variant) -> copy.put(key.equals(from) ? to : key, variant));
        return new MineDefinition(name, displayName, regions, copy, variantsRoll,
                reset, triggers, settings, icon);
    }

    /** The mine with {@code regionName} removed. */
    public MineDefinition withoutRegion(String regionName) {
        var copy = new LinkedHashMap<>(regions);
        // Removing a name that is not present gives an equal copy, and the same holds for
        // withoutVariant.
        copy.remove(regionName);
        return new MineDefinition(name, displayName, copy, variants, variantsRoll,
                reset, triggers, settings, icon);
    }

    /** The mine with {@code variantName} removed. */
    public MineDefinition withoutVariant(String variantName) {
        var copy = new LinkedHashMap<>(variants);
        copy.remove(variantName);
        return new MineDefinition(name, displayName, regions, copy, variantsRoll,
                reset, triggers, settings, icon);
    }

    public MineDefinition withReset(ResetConditions reset) {
        return new MineDefinition(name, displayName, regions, variants, variantsRoll,
                reset, triggers, settings, icon);
    }

    /** The mine with its own settings — what {@code MineDefaults#applyTo} fills against. */
    public MineDefinition withSettings(MineSettings settings) {
        // The settings given here are the first layer that MineDefaults.applyTo checks before
        // falling back.
        return new MineDefinition(name, displayName, regions, variants, variantsRoll,
                reset, triggers, settings, icon);
    }

    public MineDefinition withVariantsRoll(RollMode variantsRoll) {
        return new MineDefinition(name, displayName, regions, variants, variantsRoll,
                reset, triggers, settings, icon);
    }

    public MineDefinition withTriggers(Triggers triggers) {
        return new MineDefinition(name, displayName, regions, variants, variantsRoll,
                reset, triggers, settings, icon);
    }

    /**
     * Null means no icon is set, which the iconless constructor produces.
     */
    @Nullable
    public String icon() {
        return icon;
    }
}
