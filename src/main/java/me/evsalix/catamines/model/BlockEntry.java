/*
 * Holds one weighted block choice with its triggers, drops, match mode, hardness and hit count,
 * and checks only that the object fields are non-null. The shorter constructors chain down,
 * filling match mode TYPE, hardness 1.0, one hit and Drops.NONE. Each with method returns a new
 * entry that differs in one field.
 */
package me.evsalix.catamines.model;

import java.util.Objects;

/**
 * @param hits         strikes the block needs before it breaks
 */
public record BlockEntry(String block, double weight, Triggers triggers, Drops drops,
                         MatchBy matchBy, double hardness, int hits) {

    /** Neutral values for a plain entry. */
    public static final double DEFAULT_HARDNESS = 1.0;
    public static final int DEFAULT_HITS = 1;

    public enum MatchBy {TYPE, STATES, NBT}

    public BlockEntry {
        // Weight, hardness and hits are not range-checked here, so callers must keep them
        // sensible.
        Objects.requireNonNull(block);
        Objects.requireNonNull(triggers);
        Objects.requireNonNull(drops);
        Objects.requireNonNull(matchBy);
    }

    /** An entry with the default hardness and hits. */
    public BlockEntry(String block, double weight, Triggers triggers, Drops drops, MatchBy matchBy) {
        this(block, weight, triggers, drops, matchBy, DEFAULT_HARDNESS, DEFAULT_HITS);
    }

    /** A type-matched entry. */
    public BlockEntry(String block, double weight, Triggers triggers, Drops drops) {
        this(block, weight, triggers, drops, MatchBy.TYPE);
    }

    /** A type-matched entry without drops. */
    public BlockEntry(String block, double weight, Triggers triggers) {
        // Drops.NONE has no items and does not replace the block's own drops.
        this(block, weight, triggers, Drops.NONE);
    }

    public BlockEntry withBlock(String block) {
        return new BlockEntry(block, weight, triggers, drops, matchBy, hardness, hits);
    }

    public BlockEntry withWeight(double weight) {
        return new BlockEntry(block, weight, triggers, drops, matchBy, hardness, hits);
    }

    public BlockEntry withDrops(Drops drops) {
        return new BlockEntry(block, weight, triggers, drops, matchBy, hardness, hits);
    }

    public BlockEntry withTriggers(Triggers triggers) {
        return new BlockEntry(block, weight, triggers, drops, matchBy, hardness, hits);
    }

    public BlockEntry withMatchBy(MatchBy matchBy) {
        return new BlockEntry(block, weight, triggers, drops, matchBy, hardness, hits);
    }

    public BlockEntry withHardness(double hardness) {
        return new BlockEntry(block, weight, triggers, drops, matchBy, hardness, hits);
    }

    public BlockEntry withHits(int hits) {
        return new BlockEntry(block, weight, triggers, drops, matchBy, hardness, hits);
    }
}
