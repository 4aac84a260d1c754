/*
 * Holds a block's listed drops, a roll mode for drawing them, and whether they replace the block's
 * own drops. Each change returns a new Drops over a fresh copy of the item list. Adding to an
 * empty value switches replacement on. Removing the last item with replacement off collapses to
 * NONE. Item holds one drop's amount range, chance, Fortune flag, conditions and triggers, with
 * its own with methods.
 */
package me.evsalix.catamines.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One block's drops: the listed items and how they are rolled.
 *
 * @param replace  whether these drops replace the block's own
 * @param roll     how {@link #items} are drawn
 * @param items    the listed drops
 */
public record Drops(boolean replace, RollMode roll, List<Item> items) {

    /**
     * Built through the two-argument constructor, so its roll mode is EACH.
     */
    public static final Drops NONE = new Drops(false, List.of());

    public Drops {
        Objects.requireNonNull(roll);
        // List.copyOf makes the list unmodifiable and rejects null items.
        items = List.copyOf(items);
    }

    /** The default mode: each item rolls alone. */
    public Drops(boolean replace, List<Item> items) {
        this(replace, RollMode.EACH, items);
    }

    /** No replacement and no listed drops. */
    public boolean isEmpty() {
        // Replacement with no items still counts as non-empty, because it removes the block's own
        // drops.
        return items.isEmpty() && !replace;
    }

    public Drops withReplace(boolean replace) {
        return new Drops(replace, roll, items);
    }

    public Drops withRoll(RollMode roll) {
        return new Drops(replace, roll, items);
    }

    public Drops withAdded(Item item) {
        List<Item> copy = new ArrayList<>(items);
        copy.add(item);
        // Adding to an empty value turns replacement on, so NONE.withAdded(x) gives replace true;
        // otherwise replacement is kept as it was.
        return new Drops(isEmpty() || replace, roll, copy);
    }

    public Drops withItem(int index, Item item) {
        List<Item> copy = new ArrayList<>(items);
        // An index outside the list throws IndexOutOfBoundsException, here and in without.
        copy.set(index, item);
        return new Drops(replace, roll, copy);
    }

    /** Gives {@link #NONE} when neither items nor replace remain. */
    public Drops without(int index) {
        List<Item> copy = new ArrayList<>(items);
        copy.remove(index);
        // Collapsing to NONE also resets the roll mode to EACH.
        return copy.isEmpty() && !replace ? NONE : new Drops(replace, roll, copy);
    }

    /**
     * One listed drop.
     *
     * @param item        the item spec; {@link Drops.Item#DROP} names the mined block
     * @param min         minimum amount dropped
     * @param max         maximum amount dropped
     * @param chance      percent chance
     * @param fortune     whether Fortune applies to the amount
     * @param conditions  conditions required for the drop; empty = none
     * @param triggers    triggers attached to this drop
     */
    public record Item(String item, int min, int max, double chance, boolean fortune,
                       List<String> conditions, Triggers triggers) {

        /** A certain drop. */
        public static final double DEFAULT_CHANCE = 100.0;

        /** The placeholder item that stands for the block just mined. */
        public static final String DROP = "drop";

        public Item {
            Objects.requireNonNull(item);
            // Conditions are copied as an unmodifiable list; min, max and chance are not
            // range-checked.
            conditions = List.copyOf(conditions);
            Objects.requireNonNull(triggers);
        }

        /** A listed drop without triggers. */
        public Item(String item, int min, int max, double chance, boolean fortune, List<String> conditions) {
            this(item, min, max, chance, fortune, conditions, Triggers.NONE);
        }

        public Item withAmount(int min, int max) {
            return new Item(item, min, max, chance, fortune, conditions, triggers);
        }

        public Item withChance(double chance) {
            return new Item(item, min, max, chance, fortune, conditions, triggers);
        }

        public Item withFortune(boolean fortune) {
            return new Item(item, min, max, chance, fortune, conditions, triggers);
        }

        public Item withConditions(List<String> conditions) {
            return new Item(item, min, max, chance, fortune, conditions, triggers);
        }

        public Item withTriggers(Triggers triggers) {
            return new Item(item, min, max, chance, fortune, conditions, triggers);
        }
    }
}
