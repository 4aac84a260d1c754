/*
 * Identifies one place in a mine definition that carries triggers (the mine itself, a variant, a
 * step, a block entry of a step, or one drop of such an entry) and reads or replaces the triggers
 * there. Variants are found by name, steps and drops by 0-based index, and block entries by block
 * string within a block-list step. The lookups step and entry serve both get and set, and
 * withEntry builds on withStep. A missing variant, step, block or drop at any depth therefore
 * makes get return null and set leave the definition as it was. Menus hold a scope and re-read the
 * definition through it on each use.
 */
package me.evsalix.catamines.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import me.evsalix.catamines.model.BlockEntry;
import me.evsalix.catamines.model.Drops;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.model.Triggers;
import me.evsalix.catamines.model.Variant;

import org.jetbrains.annotations.Nullable;

/**
 * Which scope of a mine a rule menu is editing — and accessors into a
 * MineDefinition for each possible scope.
 */
record RuleScope(Level level, @Nullable String variant, int step, @Nullable String block, int drop) {
    /**
     * Each factory fills only the fields its level needs, setting unused names to null and unused
     * indexes to -1; get, describe and the other level switches read only the fields that belong
     * to their level.
     */
    static RuleScope mine() {
        return new RuleScope(Level.MINE, null, -1, null, -1);
    }

    static RuleScope variant(String variant) {
        return new RuleScope(Level.VARIANT, variant, -1, null, -1);
    }

    static RuleScope step(String variant, int step) {
        return new RuleScope(Level.STEP, variant, step, null, -1);
    }

    static RuleScope block(String variant, int step, String block) {
        return new RuleScope(Level.BLOCK, variant, step, block, -1);
    }

    static RuleScope drop(String variant, int step, String block, int drop) {
        return new RuleScope(Level.DROP, variant, step, block, drop);
    }

    /** The rules in this scope, or null when the element is gone. */
    @Nullable
    Triggers get(MineDefinition mine) {
        return switch (level) {
            case MINE -> mine.triggers();
            case VARIANT -> {
                Variant v = mine.variants().get(variant);
                yield v == null ? null : v.triggers();
            }
            case STEP -> {
                Step s = step(mine, variant, step);
                yield s == null ? null : s.triggers();
            }
            case BLOCK -> {
                BlockEntry e = entry(mine, variant, step, block);
                yield e == null ? null : e.triggers();
            }
            case DROP -> {
                BlockEntry e = entry(mine, variant, step, block);
                // A drop index at or past the end of the entry's drop list counts as gone, so drop
                // 3 on an entry with three drops yields null.
                yield e == null || drop >= e.drops().items().size()
                        ? null
                        : e.drops().items().get(drop).triggers();
            }
        };
    }

    /**
     * The definition with these rules replacing the scope's current rules; the
     * same definition when the element is gone.
     */
    MineDefinition set(MineDefinition mine, Triggers triggers) {
        return switch (level) {
            case MINE -> mine.withTriggers(triggers);
            case VARIANT -> {
                Variant v = mine.variants().get(variant);
                yield v == null ? mine : mine.withVariant(variant, v.withTriggers(triggers));
            }
            case STEP -> withStep(mine, variant, step, s -> s.withTriggers(triggers));
            case BLOCK -> withEntry(mine, variant, step, block, e -> e.withTriggers(triggers));
            // An out-of-range drop hands the entry back unchanged; otherwise the drop at that
            // index is rebuilt with the new triggers and put back into the drop list at the same
            // index.
            case DROP -> withEntry(mine, variant, step, block, e -> drop >= e.drops().items().size() ? e
                                                                                                     : e.withDrops(e
                                                                                                           .drops()
                                                                                                           .withItem(
                                                                                                                 drop,
                                                                                                                 e.drops()
                                                                                                                  .items()
                    .              get(drop).withTriggers(triggers))));
        };
    }

    /** Whether the given trigger kind exists at this scope's level. */
    boolean allows(String trigger) {
        Triggers.Kind kind = Triggers.kind(trigger);
        Triggers.Level own = triggerLevel();
        // An unknown trigger name gives a null kind, and drop scope has no trigger level, so both
        // cases answer false.
        return kind != null && own != null && kind.levels().contains(own);
    }

    /** The trigger-model level of this scope; null at drop scope. */
    @Nullable
    Triggers.Level triggerLevel() {
        return switch (level) {
            case MINE -> Triggers.Level.MINE;
            case VARIANT -> Triggers.Level.VARIANT;
            case STEP -> Triggers.Level.STEP;
            case BLOCK -> Triggers.Level.BLOCK;
            // Drops have no level in the trigger model, so allows is false for every trigger at
            // this scope and the trigger menu backs out here.
            case DROP -> null;
        };
    }

    /** A readable description of the scope; step and drop numbers are 1-based. */
    String describe() {
        return switch (level) {
            case MINE -> "rules";
            case VARIANT -> "variant " + variant + " rules";
            // Step indexes are stored 0-based, so step 0 reads as step 1.
            case STEP -> "variant " + variant + " step " + (step + 1) + " rules";
            case BLOCK -> "variant " + variant + " step " + (step + 1) + " " + block + " rules";
            case DROP -> "variant " + variant + " step " + (step + 1) + " " + block + " drop " + (drop + 1) + " rules";
        };
    }

    @Nullable
    static Step step(MineDefinition mine, String variant, int step) {
        Variant v = mine.variants().get(variant);
        // A negative or too-large index, or an unknown variant, gives null instead of throwing.
        return v == null || step < 0 || step >= v.steps().size() ? null : v.steps().get(step);
    }

    @Nullable
    static BlockEntry entry(MineDefinition mine, String variant, int step, String block) {
        // Only block-list steps have entries; pattern and schematic steps give null, just like
        // missing ones.
        if (step(mine, variant, step) instanceof Step s && s.content() instanceof Step.Blocks blocks) {
            int index = blocks.indexOf(block);
            return index < 0 ? null : blocks.entries().get(index);
        }
        return null;
    }

    /** The definition with the scope's step replaced by change's output; same definition when it is gone. */
    static MineDefinition withStep(MineDefinition mine, String variant, int step, UnaryOperator<Step> change) {
        Step s = step(mine, variant, step);
        // The variant lookup here cannot miss, because step has just found a step inside that same
        // variant of the same definition.
        return s == null ? mine : mine.withVariant(
              variant, mine.variants().get(variant).withStep(step, change.apply(s)));
    }

    /**
     * The definition with one list entry replaced by change's output; same
     * definition when the entry is gone.
     */
    static MineDefinition withEntry(
          MineDefinition mine, String variant, int step, String block,
          UnaryOperator<BlockEntry> change
    ) {
        return withStep(mine, variant, step, s -> {
            Step.Content content = s.content();
            if (!(content instanceof Step.Blocks blocks) || blocks.indexOf(block) < 0) {
                return s;
            }
            // The entry list is copied before the entry at the block's index is replaced, then
            // wrapped in a new Blocks content, so the step's existing list is left unmodified.
            List<BlockEntry> entries = new ArrayList<>(blocks.entries());
            int index = blocks.indexOf(block);
            entries.set(index, change.apply(entries.get(index)));
            return s.withContent(new Step.Blocks(entries));
        });
    }

    /**
     * The scope's depth; DROP is the only value without a matching trigger-model level.
     */
    enum Level {
        MINE, VARIANT, STEP, BLOCK, DROP
    }
}
