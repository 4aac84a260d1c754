/*
 * Selects indices of list entries under one of four roll modes and returns them with the cursor to
 * store for the next call. Callers pass the stored cursor in and persist nextCycle themselves;
 * only CYCLE changes it.
 */
package me.evsalix.catamines.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.random.RandomGenerator;

import me.evsalix.catamines.model.RollMode;

/**
 * Picks which of a list's entries fire under a {@link RollMode}. Pure logic, no
 * state of its own — the persisted cycle cursor goes in, the next cursor comes
 * out. {@code all} and {@code cycle} never consume the {@code weight} function;
 * {@code each} reads it as a percent chance, {@code weighted} as a weight.
 */
public final class Roller {
    private Roller() {
    }

    /**
     * @param indices the entries that fire, ascending
     * @param nextCycle the cycle cursor for modes that use one; unchanged for the rest
     */
    public record Result(List<Integer> indices, int nextCycle) {
    }

    public static <T> Result roll(
            RollMode mode,
            List<T> entries,
            ToDoubleFunction<T> weight,
            int cycle,
            RandomGenerator random) {
        int n = entries.size();
        if (n == 0) {
            // An empty list yields no picks and leaves the cursor as passed, whatever the mode.
            return new Result(List.of(), cycle);
        }

        return switch (mode.kind()) {
            case ALL -> new Result(range(n), cycle);
            case CYCLE -> {
                // floorMod wraps stale or negative cursors into range: with 3 entries, cursor 5
                // and cursor -1 both pick 2, and either way the next cursor is 0.
                int index = Math.floorMod(cycle, n);
                yield new Result(List.of(index), (index + 1) % n);
            }
            case EACH -> {
                List<Integer> picked = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    double chance = weight.applyAsDouble(entries.get(i));
                    // Non-positive chances skip the draw entirely, so they never fire and consume
                    // no randomness.
                    if (chance > 0 && random.nextDouble() * 100.0 < chance) {
                        picked.add(i);
                    }
                }
                yield new Result(picked, cycle);
            }
            case WEIGHTED -> new Result(
                    weightedWithoutReplacement(entries, weight, mode.count(), random), cycle);
        };
    }

    /** Weighted sampling without replacement: each draw zeroes its pick out. */
    private static <T> List<Integer> weightedWithoutReplacement(
            List<T> entries, ToDoubleFunction<T> weight, int count, RandomGenerator random) {
        double[] weights = new double[entries.size()];
        for (int i = 0; i < weights.length; i++) {
            // Negative weights are clamped to zero so they can never be drawn or lower the total.
            weights[i] = Math.max(0, weight.applyAsDouble(entries.get(i)));
        }

        List<Integer> picked = new ArrayList<>();
        for (int round = 0; round < count; round++) {
            double total = 0;
            for (double w : weights) {
                total += w;
            }
            // Stops early once every positive weight is used, so a count above the number of
            // positive entries returns fewer picks; a count of zero or less returns none.
            if (total <= 0) {
                break;
            }

            // Example: weights [1, 3] and a roll of 2.5 subtract to 1.5 and then -1.5, so index 1
            // is picked and its weight zeroed for the next round.
            double roll = random.nextDouble() * total;
            for (int i = 0; i < weights.length; i++) {
                if (weights[i] <= 0) {
                    continue;
                }
                roll -= weights[i];
                if (roll < 0) {
                    picked.add(i);
                    weights[i] = 0;
                    break;
                }
            }
        }

        // Picks come out in draw order, so they are sorted to keep the Result's ascending-index
        // rule.
        picked.sort(null);
        return picked;
    }

    private static List<Integer> range(int n) {
        List<Integer> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(i);
        }
        return list;
    }
}
