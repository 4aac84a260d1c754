/*
 * Describes a remaining-blocks threshold, either a whole count or a percentage below 100, and
 * rejects any other value at construction. parse and parseList build thresholds from config values
 * or text, returning null instead of throwing. reached and crossed compare a threshold with
 * current and previous counts. toString and join print thresholds back in the same syntax that
 * parse accepts.
 */
package me.evsalix.catamines.model;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

/**
 * How much of a mine is still standing: either a whole block count ({@code 100}) or a
 * percentage ({@code 25%}) below 100.
 */
public record BlocksLeft(double amount, boolean percent) {

    /**
     * The order amounts are kept in: percentages before whole counts, and within each kind
     * most-remaining first.
     */
    public static final Comparator<BlocksLeft> ORDER =
            Comparator.comparing((BlocksLeft b) -> !b.percent())
                    .thenComparing(Comparator.comparingDouble(BlocksLeft::amount).reversed());

    public BlocksLeft {
        // Percentages must lie in [0, 100), and counts must be non-negative whole numbers; NaN
        // fails both tests.
        if (!(percent ? (amount >= 0 && amount < 100) : (amount >= 0 && amount == Math.rint(amount)))) {
            throw new IllegalArgumentException("not an amount of blocks left: " + amount
                    + (percent ? "%" : ""));
        }
    }

    public static BlocksLeft percent(double percent) {
        return new BlocksLeft(percent, true);
    }

    public static BlocksLeft blocks(long blocks) {
        return new BlocksLeft(blocks, false);
    }

    /**
     * {@code "25"}/{@code 25} = a count, {@code "25%"} = a percentage. A non-whole count or an
     * out-of-range value gives {@code null}.
     */
    @Nullable
    public static BlocksLeft parse(@Nullable Object raw) {
        if (raw == null) {
            return null;
        }
        // String.valueOf lets numeric config values pass: the integer 25 becomes "25", and 25.0
        // becomes "25.0", which still parses as a whole count.
        String s = String.valueOf(raw).trim();
        boolean percent = s.endsWith("%");
        if (percent) {
            s = s.substring(0, s.length() - 1).trim();
        }
        double value;
        try {
            value = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
        // This repeats the constructor's test so that bad input returns null instead of throwing.
        if (!(percent ? value >= 0 && value < 100 : value >= 0 && value == Math.rint(value))) {
            return null;
        }
        return new BlocksLeft(value, percent);
    }

    /** A comma- or whitespace-separated list, sorted by {@link #ORDER}; {@code null} when any part is not one or none is given. */
    @Nullable
    public static List<BlocksLeft> parseList(String text) {
        // The TreeSet uses ORDER for equality, so duplicates such as "10, 10" collapse to one
        // entry.
        var result = new TreeSet<BlocksLeft>(ORDER);
        // For example, "10%, 50  200" splits into 10%, 50 and 200. Blank pieces appear only from
        // leading separators.
        for (String part : text.split("[,\\s]+")) {
            if (part.isBlank()) {
                continue;
            }
            BlocksLeft parsed = parse(part);
            if (parsed == null) {
                return null;
            }
            result.add(parsed);
        }
        return result.isEmpty() ? null : List.copyOf(result);
    }

    /** Whether at most this much is still standing. */
    public boolean reached(long left, double leftPercent) {
        // For example, a 25% threshold is reached when 20% is left, and a count of 100 is reached
        // at 100 left or fewer.
        return percent ? leftPercent <= amount : left <= amount;
    }

    /** Falling through this level: not reached before, reached after. */
    public boolean crossed(long before, double beforePercent, long after, double afterPercent) {
        // For example, with a 25% threshold, going from 30% to 20% crosses it, while going from
        // 20% to 10% does not, because it was already reached.
        return !reached(before, beforePercent) && reached(after, afterPercent);
    }

    @Override
    public String toString() {
        // Whole amounts print without a fraction, so 25.0 prints as "25" and 12.5 stays "12.5".
        String number = amount == Math.rint(amount)
                ? String.valueOf((long) amount) : String.valueOf(amount);
        return percent ? number + "%" : number;
    }

    public static String join(List<BlocksLeft> amounts) {
        return String.join(", ", amounts.stream().map(BlocksLeft::toString).toList());
    }
}
