/*
 * Parses and prints how a list is walked: a kind and a count, where only WEIGHTED may have a count
 * above 1. The constructor throws on an invalid pair. parse applies the same rules but returns an
 * empty Optional instead of throwing. toString prints the canonical form, and parse accepts that
 * form back.
 */
package me.evsalix.catamines.model;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * How a list of things is walked: the roll kind plus a count. Canonical syntax is
 * a bare kind when the count is 1 ({@code weighted}) and a braced property otherwise
 * ({@code weighted{count=2}}); only {@code weighted} takes a count.
 */
public record RollMode(Kind kind, int count) {

  public enum Kind { WEIGHTED, EACH, ALL, CYCLE }

  public static final RollMode WEIGHTED = new RollMode(Kind.WEIGHTED, 1);
  public static final RollMode EACH = new RollMode(Kind.EACH, 1);
  public static final RollMode ALL = new RollMode(Kind.ALL, 1);
  public static final RollMode CYCLE = new RollMode(Kind.CYCLE, 1);

  /**
   * Group 1 is the kind and group 2 is the optional count, at most 9 digits so it fits an int.
   * Callers use matches(), so the whole string must fit; for example "all{count=2}x" is rejected.
   */
  private static final Pattern SYNTAX = Pattern.compile("(weighted|each|all|cycle)(?:\\{count=(\\d{1,9})})?");

  public RollMode {
    if (count < 1) throw new IllegalArgumentException("count must be at least 1");
    // "each", "all" and "cycle" may have only count 1.
    if (count != 1 && kind != Kind.WEIGHTED) throw new IllegalArgumentException("count is only supported for weighted");
  }

  /** Parses {@code weighted} (default count 1), {@code weighted{count=N}}, {@code each}, {@code all} or {@code cycle}. Empty when the syntax or count is invalid. */
  public static Optional<RollMode> parse(String input) {
    // Trimming and lowercasing happen first, so " Weighted{COUNT=3} " becomes "weighted{count=3}"
    // and matches.
    String s = input.trim().toLowerCase(Locale.ROOT);
    Matcher m = SYNTAX.matcher(s);
    if (!m.matches()) return Optional.empty();
    Kind kind = Kind.valueOf(m.group(1).toUpperCase(Locale.ROOT));
    // With no braces the count is 1. For "weighted{count=2}", group 2 is "2", which gives count 2.
    int count = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
    // Repeating the constructor's checks here turns bad input into an empty Optional rather than
    // an exception. "weighted{count=0}" is empty, and "cycle{count=3}" is empty. "each{count=1}"
    // is accepted and prints back as "each".
    if (count < 1 || (count != 1 && kind != Kind.WEIGHTED)) return Optional.empty();
    return Optional.of(new RollMode(kind, count));
  }

  /** The canonical string: a bare kind when the count is 1, otherwise {@code kind{count=N}}. */
  @Override
  public String toString() {
    String name = kind.name().toLowerCase(Locale.ROOT);
    // The kind WEIGHTED with count 2 prints as "weighted{count=2}", and any count of 1 prints as
    // the bare name.
    return count == 1 ? name : name + "{count=" + count + "}";
  }
}
