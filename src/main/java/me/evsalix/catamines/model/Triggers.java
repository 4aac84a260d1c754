/*
 * Defines the trigger vocabulary and holds the configured rules for one scope. KINDS is a fixed
 * table that names each trigger, the levels it may appear at, its timing kind and whether it
 * concerns a block; kind(), kinds() and KNOWN are all read from that table. A Triggers value maps
 * a trigger name to an ordered list of Rule records. The map is rebuilt by the constructor on
 * every change, and with() returns a new instance. Each Rule is immutable, and its with methods
 * copy every other field.
 */
package me.evsalix.catamines.model;

import java.time.Duration;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The trigger system's small vocabulary. Triggers are reactions at four scopes
 * (mine / variant / step / block), keyed by trigger name.
 *
 * <p>Each trigger value is an {@linkplain Rule ordered list} of rules.
 */
public record Triggers(Map<String, List<Rule>> rules) {

  /**
   * Prints as lowercase, so MINE shows as "mine".
   */
  public enum Level { MINE, VARIANT, STEP, BLOCK; @Override public String toString() { return name().toLowerCase(Locale.ROOT); } }

  public enum Timing { NONE, BEFORE_RESET, BLOCKS_LEFT, EVERY }

  /** A trigger: its name, the scopes it can run at, its firing offset (if it is a timed one), and whether it concerns a block. */
  public record Kind(String name, Set<Level> levels, Timing timing, boolean block) {}

  /**
   * The three block-related kinds, break, hit and place, differ in scope: place is limited to mine
   * and variant.
   */
  private static final Set<Level> ALL_LEVELS = EnumSet.allOf(Level.class);
  private static final Set<Level> MINE_AND_VARIANT = EnumSet.of(Level.MINE, Level.VARIANT);

  /** Every trigger and the scopes it can run at. */
  public static final List<Kind> KINDS = List.of(
      new Kind("break", ALL_LEVELS, Timing.NONE, true),
      new Kind("hit", ALL_LEVELS, Timing.NONE, true),
      new Kind("place", MINE_AND_VARIANT, Timing.NONE, true),
      new Kind("enter", MINE_AND_VARIANT, Timing.NONE, false),
      new Kind("leave", MINE_AND_VARIANT, Timing.NONE, false),
      new Kind("remaining", MINE_AND_VARIANT, Timing.BLOCKS_LEFT, false),
      new Kind("timer", MINE_AND_VARIANT, Timing.EVERY, false),
      new Kind("warning", EnumSet.of(Level.MINE), Timing.BEFORE_RESET, false),
      new Kind("reset", ALL_LEVELS, Timing.NONE, false));

  /**
   * Holds the names in KINDS order, from "break" through "reset".
   */
  public static final List<String> KNOWN = KINDS.stream().map(Kind::name).toList();

  /** The {@link Kind} for a trigger name, or null when unknown. */
  public static @Nullable Kind kind(String name) {
    // The comparison is exact and case-sensitive, so "Break" gives null.
    for (Kind kind : KINDS) {
      if (kind.name().equals(name)) {
        return kind;
      }
    }
    return null;
  }

  /** The trigger kinds that can run at {@code level}. */
  public static List<Kind> kinds(Level level) {
    // kinds(BLOCK) gives break, hit and reset, and kinds(MINE) gives all nine.
    return KINDS.stream().filter(kind -> kind.levels().contains(level)).toList();
  }

  /** The empty container used wherever no triggers are set. */
  public static final Triggers NONE = new Triggers(Map.of());

  public Triggers { rules = Collections2.orderedCopy(rules); }

  /** The rules configured for {@code trigger}, or the empty list when unconfigured. */
  public List<Rule> get(String trigger) {
    // A trigger that is absent and one with no rules look the same to callers; both return an
    // empty immutable list.
    return rules.getOrDefault(trigger, List.of());
  }

  public boolean isEmpty() {
    // True only when no trigger has any rules, as in NONE.
    return rules.isEmpty();
  }

  /** A copy with {@code trigger} set to {@code ruleList} (an empty list removes the trigger). */
  public Triggers with(String trigger, List<Rule> ruleList) {
    // A LinkedHashMap keeps the existing order. Putting an existing key keeps its place, and a new
    // key goes to the end.
    LinkedHashMap<String, List<Rule>> copy = new LinkedHashMap<>(rules);
    // An empty list removes the key instead of storing it, so the map never holds an empty rule
    // list.
    if (ruleList.isEmpty()) {
      copy.remove(trigger);
    } else {
      copy.put(trigger, List.copyOf(ruleList));
    }
    return new Triggers(copy);
  }

  /** One rule: a match, guard conditions, the actions to run, optional else-actions, whether it is final, and its timing. {@code shorthand} marks a rule written as a single action. */
  public record Rule(@Nullable String match, List<String> conditions, List<String> actions, List<String> elseActions, boolean isFinal, List<Duration> at, List<BlocksLeft> atLeft, @Nullable Duration every, @Nullable Duration cooldown, boolean shorthand) {
    /**
     * All five lists become immutable copies and reject null elements. The match, every and
     * cooldown values may be null.
     */
    public Rule { conditions = List.copyOf(conditions); actions = List.copyOf(actions); elseActions = List.copyOf(elseActions); at = List.copyOf(at); atLeft = List.copyOf(atLeft); }

    /** A guard-less shorthand rule running a single action. */
    public static Rule shorthand(String action) { return new Rule(null, List.of(), List.of(action), List.of(), false, List.of(), List.of(), null, null, true); }

    /**
     * Each with method copies every other field, including the shorthand flag, which is kept even
     * when the actions change.
     */
    public Rule withMatch(@Nullable String match) { return new Rule(match, conditions, actions, elseActions, isFinal, at, atLeft, every, cooldown, shorthand); }
    public Rule withConditions(List<String> conditions) { return new Rule(match, conditions, actions, elseActions, isFinal, at, atLeft, every, cooldown, shorthand); }
    public Rule withActions(List<String> actions) { return new Rule(match, conditions, actions, elseActions, isFinal, at, atLeft, every, cooldown, shorthand); }
    public Rule withElseActions(List<String> elseActions) { return new Rule(match, conditions, actions, elseActions, isFinal, at, atLeft, every, cooldown, shorthand); }
    public Rule withFinal(boolean isFinal) { return new Rule(match, conditions, actions, elseActions, isFinal, at, atLeft, every, cooldown, shorthand); }
    public Rule withAt(List<Duration> at) { return new Rule(match, conditions, actions, elseActions, isFinal, at, atLeft, every, cooldown, shorthand); }
    public Rule withAtLeft(List<BlocksLeft> atLeft) { return new Rule(match, conditions, actions, elseActions, isFinal, at, atLeft, every, cooldown, shorthand); }
    public Rule withEvery(@Nullable Duration every) { return new Rule(match, conditions, actions, elseActions, isFinal, at, atLeft, every, cooldown, shorthand); }
    public Rule withCooldown(@Nullable Duration cooldown) { return new Rule(match, conditions, actions, elseActions, isFinal, at, atLeft, every, cooldown, shorthand); }
  }
}
