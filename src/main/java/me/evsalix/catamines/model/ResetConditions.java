/*
 * Holds when a reset is checked, as two independent nullable parts: an interval and a blocks-left
 * value. NONE leaves both unset, and the with methods replace one part while keeping the other.
 * The Optional getters expose each part for callers that prefer not to check for null.
 */
package me.evsalix.catamines.model;

import java.time.Duration;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * When a mine's reset is checked: a timer and/or a blocks-left threshold. Either may be unset.
 */
public record ResetConditions(
    @Nullable Duration timer,
    @Nullable BlocksLeft remaining) {

  /**
   * The empty starting point; build on it with withTimer and withRemaining.
   */
  public static final ResetConditions NONE = new ResetConditions(null, null);

  public ResetConditions withTimer(@Nullable Duration timer) {
    return new ResetConditions(timer, remaining);
  }

  public ResetConditions withRemaining(@Nullable BlocksLeft remaining) {
    return new ResetConditions(timer, remaining);
  }

  /**
   * Empty exactly when timer is null.
   */
  public Optional<Duration> timerOptional() {
    return Optional.ofNullable(timer);
  }

  public Optional<BlocksLeft> remainingOptional() {
    return Optional.ofNullable(remaining);
  }
}
