/*
 * Holds one layer of mine settings in which every field may be null, meaning "unset here", and
 * merges layers with orElse. Resolution is field by field. In a chain such as
 * mine.orElse(defaults).orElse(BUILT_IN), the leftmost non-null value wins for each field.
 * BUILT_IN leaves resetTeleportLocation, warningText, resetText, countdownText and hitText null,
 * so these can still be null after the full chain. The compact constructor turns both list fields
 * into immutable copies. Each with method returns a new record and never changes this one.
 */
package me.evsalix.catamines.model;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * One layer of mine behaviour, used both as a mine's own settings and as an inheritable default tier.
 * Every field is nullable: {@code null} means "not set at this tier" and is taken from the fallback
 * tier (see {@link #orElse}).
 */
public record MineSettings(
    @Nullable ResetTeleport resetTeleport,
    @Nullable Position resetTeleportLocation,
    @Nullable DropsTo dropsTo,
    @Nullable List<String> breakRequires,
    @Nullable String breakDenied,
    @Nullable Boolean warnings,
    @Nullable List<Duration> warningTimes,
    @Nullable Boolean resetMessage,
    @Nullable Countdown countdown,
    @Nullable Double broadcastDistance,
    @Nullable String warningText,
    @Nullable String resetText,
    @Nullable String countdownText,
    @Nullable HitDisplay hitDisplay,
    @Nullable String hitText) {

  /** How players are moved when a mine resets. */
  public enum ResetTeleport { TOP, NONE, LOCATION }

  /** Where mined blocks go. */
  public enum DropsTo { GROUND, INVENTORY }

  /** How the pre-reset countdown is shown; {@code none} shows nothing. */
  public enum Countdown { ACTIONBAR, BOSSBAR, NONE }

  /** How per-hit feedback is shown; {@code none} shows nothing. */
  public enum HitDisplay { TEXT, BOSSBAR, ACTIONBAR, NONE }

  /** A stored position, kept as raw values. */
  public record Position(String world, double x, double y, double z, float yaw, float pitch) {
    /**
     * Only the world name is checked for null. The coordinates and angles are primitives, so they
     * can never be null.
     */
    public Position { Objects.requireNonNull(world); }
  }

  /** Baseline used when no tier supplies a value. */
  public static final MineSettings BUILT_IN = new MineSettings(
      ResetTeleport.TOP, null, DropsTo.GROUND, List.of(), "", false,
      List.of(Duration.ofSeconds(60), Duration.ofSeconds(20), Duration.ofSeconds(5)),
      false, Countdown.NONE, 5.0, null, null, null, HitDisplay.TEXT, null);

  /** An all-null tier. */
  public static final MineSettings NONE =
      new MineSettings(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);

  /**
   * Every construction path runs this step, including orElse and each with method, so the two list
   * fields can never be changed through a list the caller still holds.
   */
  public MineSettings {
    // List.copyOf gives an unmodifiable copy and throws NullPointerException on a null element. A
    // null list stays null so that it still means "unset" and falls through in orElse.
    breakRequires = breakRequires == null ? null : List.copyOf(breakRequires);
    warningTimes = warningTimes == null ? null : List.copyOf(warningTimes);
  }

  /** This tier's values, with each unset (null) field taken from {@code fallback}. */
  public MineSettings orElse(MineSettings fallback) {
    // The fallback itself must not be null, because its fields are read directly; its fields may
    // be null. Only null counts as unset. An empty breakRequires list or an empty breakDenied
    // string still overrides the fallback. For example, if this tier has dropsTo null and the
    // fallback has INVENTORY, the result has INVENTORY. If this tier has TOP and the fallback has
    // NONE, TOP is kept. The location is resolved separately from the teleport mode.
    return new MineSettings(
        or(resetTeleport, fallback.resetTeleport), or(resetTeleportLocation, fallback.resetTeleportLocation),
        or(dropsTo, fallback.dropsTo), or(breakRequires, fallback.breakRequires),
        or(breakDenied, fallback.breakDenied), or(warnings, fallback.warnings),
        or(warningTimes, fallback.warningTimes), or(resetMessage, fallback.resetMessage),
        or(countdown, fallback.countdown), or(broadcastDistance, fallback.broadcastDistance),
        or(warningText, fallback.warningText), or(resetText, fallback.resetText),
        or(countdownText, fallback.countdownText), or(hitDisplay, fallback.hitDisplay), or(hitText, fallback.hitText));
  }

  /**
   * The mode and the location are replaced together; either may be null so that it is inherited
   * from a lower tier.
   */
  public MineSettings withResetTeleport(@Nullable ResetTeleport v, @Nullable Position location) {
    return new MineSettings(v, location, dropsTo, breakRequires, breakDenied, warnings, warningTimes, resetMessage, countdown, broadcastDistance, warningText, resetText, countdownText, hitDisplay, hitText);
  }

  /**
   * As with every with method here, passing null clears the field at this tier, so orElse takes it
   * from the fallback.
   */
  public MineSettings withDropsTo(@Nullable DropsTo v) {
    return new MineSettings(resetTeleport, resetTeleportLocation, v, breakRequires, breakDenied, warnings, warningTimes, resetMessage, countdown, broadcastDistance, warningText, resetText, countdownText, hitDisplay, hitText);
  }

  /**
   * The list passes through the compact constructor, so the stored value is an immutable copy of
   * v.
   */
  public MineSettings withBreakRequires(@Nullable List<String> v) {
    return new MineSettings(resetTeleport, resetTeleportLocation, dropsTo, v, breakDenied, warnings, warningTimes, resetMessage, countdown, broadcastDistance, warningText, resetText, countdownText, hitDisplay, hitText);
  }

  public MineSettings withBreakDenied(@Nullable String v) {
    return new MineSettings(resetTeleport, resetTeleportLocation, dropsTo, breakRequires, v, warnings, warningTimes, resetMessage, countdown, broadcastDistance, warningText, resetText, countdownText, hitDisplay, hitText);
  }

  public MineSettings withWarnings(@Nullable Boolean v) {
    return new MineSettings(resetTeleport, resetTeleportLocation, dropsTo, breakRequires, breakDenied, v, warningTimes, resetMessage, countdown, broadcastDistance, warningText, resetText, countdownText, hitDisplay, hitText);
  }

  /**
   * The durations are copied like breakRequires; a null element makes construction throw.
   */
  public MineSettings withWarningTimes(@Nullable List<Duration> v) {
    return new MineSettings(resetTeleport, resetTeleportLocation, dropsTo, breakRequires, breakDenied, warnings, v, resetMessage, countdown, broadcastDistance, warningText, resetText, countdownText, hitDisplay, hitText);
  }

  public MineSettings withResetMessage(@Nullable Boolean v) {
    return new MineSettings(resetTeleport, resetTeleportLocation, dropsTo, breakRequires, breakDenied, warnings, warningTimes, v, countdown, broadcastDistance, warningText, resetText, countdownText, hitDisplay, hitText);
  }

  public MineSettings withCountdown(@Nullable Countdown v) {
    return new MineSettings(resetTeleport, resetTeleportLocation, dropsTo, breakRequires, breakDenied, warnings, warningTimes, resetMessage, v, broadcastDistance, warningText, resetText, countdownText, hitDisplay, hitText);
  }

  public MineSettings withBroadcastDistance(@Nullable Double v) {
    return new MineSettings(resetTeleport, resetTeleportLocation, dropsTo, breakRequires, breakDenied, warnings, warningTimes, resetMessage, countdown, v, warningText, resetText, countdownText, hitDisplay, hitText);
  }

  public MineSettings withHitDisplay(@Nullable HitDisplay v) {
    return new MineSettings(resetTeleport, resetTeleportLocation, dropsTo, breakRequires, breakDenied, warnings, warningTimes, resetMessage, countdown, broadcastDistance, warningText, resetText, countdownText, v, hitText);
  }

  /** The override when it is set, otherwise the fallback. */
  private static <T> @Nullable T or(@Nullable T value, @Nullable T fallback) {
    // If both arguments are null, the result is null.
    return value != null ? value : fallback;
  }

  /** Break-deny message, or null when unset or empty. */
  public @Nullable String activeBreakDenied() {
    // An empty string counts the same as unset. BUILT_IN stores "", so a mine resolved against it
    // has no deny message unless some tier sets one.
    return breakDenied == null || breakDenied.isEmpty() ? null : breakDenied;
  }

  /** Break requirements, or an empty list when unset. */
  public List<String> breakRequiresOrEmpty() {
    // A set list is returned as stored, and it is already immutable from the constructor.
    return breakRequires == null ? List.of() : breakRequires;
  }

  /** {@code true} when a boolean setting is explicitly on. */
  public static boolean on(@Nullable Boolean value) {
    // Null and FALSE both give false, so an unset warnings or resetMessage reads as off.
    return Boolean.TRUE.equals(value);
  }
}
