// Stand-in for WorldGuard's StringFlag: free text such as a greeting.
package com.sk89q.worldguard.protection.flags;

public class StringFlag extends Flag<String> {
    public StringFlag(String name) { super(name); }

    @Override
    public String parseInput(FlagContext context) {
        return context.getUserInput().replace("\\n", "\n");
    }
}
