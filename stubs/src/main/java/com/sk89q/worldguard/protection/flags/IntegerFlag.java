// Stand-in for WorldGuard's IntegerFlag.
package com.sk89q.worldguard.protection.flags;

public class IntegerFlag extends Flag<Integer> {
    public IntegerFlag(String name) { super(name); }

    @Override
    public Integer parseInput(FlagContext context) throws InvalidFlagFormat {
        try {
            return Integer.parseInt(context.getUserInput());
        } catch (NumberFormatException e) {
            throw new InvalidFlagFormat("Not a number: " + context.getUserInput());
        }
    }
}
