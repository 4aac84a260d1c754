// Stand-in for WorldGuard's StateFlag: allow or deny.
package com.sk89q.worldguard.protection.flags;

import java.util.Locale;

public class StateFlag extends Flag<StateFlag.State> {
    public enum State { ALLOW, DENY }

    public StateFlag(String name) { super(name); }

    @Override
    public State parseInput(FlagContext context) throws InvalidFlagFormat {
        return switch (context.getUserInput().toLowerCase(Locale.ROOT)) {
            case "allow" -> State.ALLOW;
            case "deny" -> State.DENY;
            case "none" -> null;
            default -> throw new InvalidFlagFormat("Expected none/allow/deny but got '" + context.getUserInput() + "'");
        };
    }
}
