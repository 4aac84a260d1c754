/*
 * Models one reset variant: a weight, an ordered list of steps, the roll mode that walks them, the
 * variant's own triggers and an optional icon. The record is immutable. Each step-list method
 * copies the list into an ArrayList, edits the copy and builds a new Variant. The originals stay
 * unchanged, and the constructor's checks run again.
 */
package me.evsalix.catamines.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * One reset variant: a weight, an ordered list of steps, how those steps are rolled
 * ({@link #stepsRoll}), this variant's own triggers, and an optional icon.
 */
public record Variant(double weight, List<Step> steps, RollMode stepsRoll, Triggers triggers, @Nullable String icon) {

  public static final double DEFAULT_WEIGHT = 1.0;

  /**
   * The steps roll and the triggers are required. The weight and the icon are stored as given.
   */
  public Variant { steps = Collections2.copy(steps); Objects.requireNonNull(stepsRoll); Objects.requireNonNull(triggers); }

  /** A variant without an icon. */
  public Variant(double weight, List<Step> steps, RollMode stepsRoll, Triggers triggers) {
    // Delegates with a null icon, so the canonical checks still run.
    this(weight, steps, stepsRoll, triggers, null);
  }

  /** This variant with a different icon (null = no icon). */
  public Variant withIcon(@Nullable String icon) {
    return new Variant(weight, steps, stepsRoll, triggers, icon);
  }

  /** This variant with {@code index} replaced by {@code step}. */
  public Variant withStep(int index, Step step) {
    List<Step> copy = new ArrayList<>(steps);
    // ArrayList.set throws IndexOutOfBoundsException for an index outside 0..size-1, and in that
    // case no Variant is built.
    copy.set(index, step);
    return new Variant(weight, copy, stepsRoll, triggers, icon);
  }

  /** This variant with a different weight. */
  public Variant withWeight(double weight) {
    return new Variant(weight, steps, stepsRoll, triggers, icon);
  }

  /** This variant with {@code step} appended. */
  public Variant withAddedStep(Step step) {
    List<Step> copy = new ArrayList<>(steps);
    // The new step goes last, so it is the last in the order the steps roll walks.
    copy.add(step);
    return new Variant(weight, copy, stepsRoll, triggers, icon);
  }

  /** This variant with the steps at {@code a} and {@code b} exchanged. */
  public Variant withStepsSwapped(int a, int b) {
    List<Step> copy = new ArrayList<>(steps);
    // Both indices must be in range. When a equals b, the result has the same step order.
    Collections.swap(copy, a, b);
    return new Variant(weight, copy, stepsRoll, triggers, icon);
  }

  /** This variant with the step at {@code index} removed. */
  public Variant withoutStep(int index) {
    List<Step> copy = new ArrayList<>(steps);
    // The argument is a primitive int, so this removes by position, not by an equal Step. For
    // steps [s0, s1, s2], withoutStep(1) gives [s0, s2].
    copy.remove(index);
    return new Variant(weight, copy, stepsRoll, triggers, icon);
  }

  /** This variant with a different steps roll. */
  public Variant withStepsRoll(RollMode stepsRoll) {
    return new Variant(weight, steps, stepsRoll, triggers, icon);
  }

  /** This variant with different triggers. */
  public Variant withTriggers(Triggers triggers) {
    return new Variant(weight, steps, stepsRoll, triggers, icon);
  }
}
