/*
 * Decides whether a drop fires and how many items it yields, drawing only from the given random
 * source.
 */
package me.evsalix.catamines.engine;

import java.util.random.RandomGenerator;

import me.evsalix.catamines.model.Drops;

/** Rolls a {@link Drops.Item}'s chance and amount — pure probabilities, freely unit-testable. */
public final class DropRoller {
    private DropRoller() {
    }

    public static boolean rollsChance(Drops.Item item, RandomGenerator random) {
        // A chance of 100 or more short-circuits and draws no random number; otherwise a chance of
        // 25 fires when the scaled draw lands in [0, 25).
        return item.chance() >= 100.0 || random.nextDouble() * 100.0 < item.chance();
    }

    /**
     * The amount to award. {@code fortune} multiplies when the item opted in
     * via {@code fortune: true} — a factor from 1 to {@code level + 1}, with 1
     * twice as likely as each higher factor.
     */
    public static int amount(Drops.Item item, int fortuneLevel, RandomGenerator random) {
        // The bound max - min + 1 must be positive, so a max below min makes nextInt throw.
        int amount = item.min() + random.nextInt(item.max() - item.min() + 1);
        if (item.fortune() && fortuneLevel > 0) {
            // Level 2 example: nextInt(4) gives 0..3. Minus 1 and floored at 0 that gives 0, 0, 1,
            // 2, and plus 1 the factors 1, 1, 2, 3.
            amount *= Math.max(0, random.nextInt(fortuneLevel + 2) - 1) + 1;
        }
        return amount;
    }
}
