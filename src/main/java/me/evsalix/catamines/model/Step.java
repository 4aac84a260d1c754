/*
 * Models one reset step: a target region name, content, a percent chance, a refill mode and
 * triggers. Content is a sealed choice of a block list, a pattern string, or schematic content.
 * Step and Blocks are immutable. Each with method builds a copy, so edits return new records and
 * the originals stay unchanged. Blocks looks up entries by block name, ignoring case.
 */
package me.evsalix.catamines.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** One reset step: a region to fill plus the content to fill it with. */
public record Step(String region, Content content, double chance, Refill refill, Triggers triggers) {

  /**
   * The chance is a percent, so 100.0 means the step always qualifies.
   */
  public static final double DEFAULT_CHANCE = 100.0;

  /** Which blocks in the region a step's fill replaces. */
  public enum Refill {
    /** Replace every block in the region (the default). */
    ALL,
    /** Fill only air/empty blocks - blocks already there keep their material. */
    AIR
  }

  /** A step's content: a block list, a pattern string, or a schematic (sealed so matching can be exhaustive). */
  public sealed interface Content permits Blocks, Pattern, Schematic {}

  /**
   * The region, the content, the refill mode and the triggers must be non-null. The chance is a
   * primitive and is stored as given.
   */
  public Step { Objects.requireNonNull(region); Objects.requireNonNull(content); Objects.requireNonNull(refill); Objects.requireNonNull(triggers); }

  /** A step with the default {@link Refill#ALL} refill. */
  public Step(String region, Content content, double chance, Triggers triggers) {
    // Delegates to the canonical constructor, so the null checks still apply.
    this(region, content, chance, Refill.ALL, triggers);
  }

  /** This step with a different content. */
  public Step withContent(Content content) {
    return new Step(region, content, chance, refill, triggers);
  }

  /** This step with a different target region. */
  public Step withRegion(String region) {
    return new Step(region, content, chance, refill, triggers);
  }

  /** This step with a different percent chance to run. */
  public Step withChance(double chance) {
    return new Step(region, content, chance, refill, triggers);
  }

  /** This step with different triggers. */
  public Step withTriggers(Triggers triggers) {
    return new Step(region, content, chance, refill, triggers);
  }

  /** This step with a different refill behaviour. */
  public Step withRefill(Refill refill) {
    return new Step(region, content, chance, refill, triggers);
  }

  /** A weighted block list. */
  public record Blocks(List<BlockEntry> entries) implements Content {
    public Blocks { entries = Collections2.copy(entries); }

    /** Index of the entry for {@code block} (ignoring case), or -1. */
    public int indexOf(String block) {
      // The search is linear and returns the first match. With "stone" and "STONE" both present,
      // the first one wins.
      for (int i = 0; i < entries.size(); i++) {
        if (entries.get(i).block().equalsIgnoreCase(block)) {
          return i;
        }
      }
      return -1;
    }

    /** This list with {@code block}'s weight set (appended if absent). */
    public Blocks withWeight(String block, double weight) {
      // A match keeps its position in the list. A missing block is appended at the end with its
      // name as given and with no triggers. For example, [stone 5], withWeight("STONE", 2) changes
      // that one entry, while withWeight("dirt", 1) gives [stone 5, dirt 1].
      List<BlockEntry> copy = new ArrayList<>(entries);
      int index = indexOf(block);
      if (index >= 0) {
        copy.set(index, copy.get(index).withWeight(weight));
      } else {
        copy.add(new BlockEntry(block, weight, Triggers.NONE));
      }
      return new Blocks(copy);
    }

    /** This list with {@code block}'s material swapped. */
    public Blocks withBlockChanged(String block, String newBlock) {
      List<BlockEntry> copy = new ArrayList<>(entries);
      int index = indexOf(block);
      // When the block is absent, an unchanged copy is returned.
      if (index >= 0) {
        copy.set(index, copy.get(index).withBlock(newBlock));
      }
      return new Blocks(copy);
    }

    /** This list with {@code block} removed. */
    public Blocks without(String block) {
      List<BlockEntry> copy = new ArrayList<>(entries);
      // Unlike withWeight, this removes every entry that matches ignoring case, not just the
      // first.
      copy.removeIf(entry -> entry.block().equalsIgnoreCase(block));
      return new Blocks(copy);
    }

    /** The summed weight of every entry. */
    public double totalWeight() {
      // An empty list sums to 0.0.
      return entries.stream().mapToDouble(BlockEntry::weight).sum();
    }
  }

  /** A pattern string. */
  public record Pattern(String pattern) implements Content {
    /**
     * Only null is rejected; the string's contents are not parsed.
     */
    public Pattern { Objects.requireNonNull(pattern); }
  }

  /** Schematic content. */
  public record Schematic() implements Content {}
}
