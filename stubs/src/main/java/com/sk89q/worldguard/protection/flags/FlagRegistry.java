// Stand-in for WorldGuard's flag registry, holding a set of the usual flags by name.
package com.sk89q.worldguard.protection.flags;

import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FlagRegistry {
    private final Map<String, Flag<?>> flags = Stream.<Flag<?>>concat(
            Stream.of("build", "block-break", "block-place", "use", "interact", "pvp", "mob-spawning",
                    "mob-damage", "tnt", "creeper-explosion", "other-explosion", "fire-spread", "lava-flow",
                    "water-flow", "leaf-decay", "item-drop", "item-pickup", "exp-drops", "fall-damage",
                    "entry", "exit", "chest-access").map(StateFlag::new),
            Stream.of(new StringFlag("greeting"), new StringFlag("farewell"), new IntegerFlag("heal-amount")))
            .collect(Collectors.toMap(Flag::getName, Function.identity()));

    /** The flag of that name (case-insensitive), or null. */
    public Flag<?> get(String name) { return flags.get(name.toLowerCase(Locale.ROOT)); }
}
