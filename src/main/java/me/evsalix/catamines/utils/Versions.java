/*
 * Orders version strings. `split` lowercases the text and drops a leading "v" and any "+" build
 * part, then separates the core from a pre-release suffix at the first dash. `compare` orders the
 * cores first and the suffixes only when the cores tie.
 */
package me.evsalix.catamines.utils;

import java.math.BigInteger;
import java.util.Locale;

/** Compares version strings like {@code 1.6.0-pre.2}. */
public final class Versions {

    private Versions() {
    }

    /**
     * Result semantics of {@link Comparable#compareTo}, but also with {@code 1}
     * or {@code -1} instead of {@code 0} when the core versions are equal but
     * only one carries a pre-release suffix, treating the release as newer.
     */
    public static int compare(final String a, final String b) {
        final String[] partsA = split(a);
        final String[] partsB = split(b);

        // Missing core parts count as zero, so "1.6" equals "1.6.0".
        final int core = compareDotted(partsA[0], partsB[0], true);
        if (core != 0) {
            return core;
        }
        if (partsA[1] != null && partsB[1] != null) {
            // Suffixes compare part by part, and at equal prefixes the longer one wins.
            return compareDotted(partsA[1], partsB[1], false);
        }
        // A release ranks above a pre-release of the same core: "1.6.0" > "1.6.0-pre.2".
        return (partsA[1] == null) ? ((partsB[1] == null) ? 0 : 1) : -1;
    }

    /** Whether the version carries a pre-release suffix. */
    public static boolean isPreRelease(final String version) {
        return split(version)[1] != null;
    }

    /** Splits a version into its dot-separated core and an optional pre-release suffix. */
    private static String[] split(final String version) {
        // Example: " V1.6.0-Pre.2+b7" gives core "1.6.0" and suffix "pre.2". Later dashes stay in
        // the suffix, where `compareDotted` also splits on them.
        String v = version.strip().toLowerCase(Locale.ROOT);
        if (v.startsWith("v")) {
            v = v.substring(1);
        }
        final int plus = v.indexOf('+');
        if (plus >= 0) {
            v = v.substring(0, plus);
        }
        final int dash = v.indexOf('-');
        return dash < 0 ? new String[]{v, null} : new String[]{v.substring(0, dash), v.substring(dash + 1)};
    }

    /** Dot-separated comparison; numeric parts compare numerically (and lower than alphabetic parts). */
    private static int compareDotted(final String a, final String b, final boolean missingIsZero) {
        final String[] x = a.split("[.\\-]");
        final String[] y = b.split("[.\\-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            if (i < x.length && i < y.length) {
                final int cmp = compareParts(x[i], y[i]);
                if (cmp != 0) {
                    return cmp;
                }
            } else if (missingIsZero) {
                final String rest = (i >= x.length) ? y[i] : x[i];
                final int cmp = compareParts("0", rest);
                if (cmp != 0) {
                    return (i >= x.length) ? cmp : -cmp;
                }
            } else {
                // a pre-release with more parts outranks one with fewer ("pre.2" > "pre")
                return (i >= x.length) ? -1 : 1;
            }
        }
        return 0;
    }

    private static int compareParts(final String a, final String b) {
        // The empty string is not numeric, so an empty part sorts as text.
        final boolean numA = !a.isEmpty() && a.chars().allMatch(Character::isDigit);
        final boolean numB = !b.isEmpty() && b.chars().allMatch(Character::isDigit);
        if (numA && numB) {
            // `BigInteger` keeps very long numeric parts from overflowing.
            return new BigInteger(a).compareTo(new BigInteger(b));
        }
        if (numA != numB) {
            // A numeric part ranks below an alphabetic one: "1" < "rc".
            return numA ? -1 : 1;
        }
        // Plain string order, so "alpha" < "beta" < "pre" < "rc". Mixed parts compare as text,
        // which puts "pre10" before "pre9".
        return a.compareTo(b);
    }
}
