/*
 * Converts a MineState to and from a YAML document. write copies the state into an ordered map
 * while holding its lock, then dumps the map in block style behind a header comment. read parses
 * with SafeConstructor, skips any entry it can't interpret, and passes the rest to MineState.load
 * in one call.
 */
package me.evsalix.catamines.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import me.evsalix.catamines.engine.ResetPlan;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Reads and writes the runtime state files: the step cycles, the block counts, the last reset
 * plan and every currently placed block.
 */
final class MineStateIO {

    private MineStateIO() {
    }

    static String write(MineState state) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Holding the state's monitor gives a consistent snapshot, and the synchronized getters
        // re-enter the same lock.
        synchronized (state) {
            map.put("last-reset", state.lastReset());
            map.put("total-blocks", state.totalBlocks());
            map.put("remaining-blocks", state.remainingBlocks());

            List<String> plan = new ArrayList<>();
            for (ResetPlan.StepRef ref : state.lastPlan().steps()) {
                // A step is stored as variant#index, such as gold#2.
                plan.add(ref.variant() + "#" + ref.index());
            }
            map.put("last-plan", plan);

            // Empty cycles and placements are left out, and read treats the missing keys as empty.
            if (!state.cycles().isEmpty()) {
                map.put("cycles", new LinkedHashMap<>(state.cycles()));
            }

            if (!state.placedBlocks().isEmpty()) {
                Map<String, List<String>> byWorld = new TreeMap<>();
                // Placements are grouped per world as lines of the form "x y z type". The TreeMap
                // and the sort make the output order independent of hash order, but the sort is
                // textual, so a line starting with 10 comes before one starting with 9.
                state.placedBlocks().forEach((pos, type) -> byWorld
                        .computeIfAbsent(pos.world(), w -> new ArrayList<>())
                        .add(pos.x() + " " + pos.y() + " " + pos.z() + " " + type));
                byWorld.values().forEach(Collections::sort);
                map.put("placed-blocks", byWorld);
            }
        }

        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return "# Runtime state of a CataMines mine. Managed by the plugin, don't edit.\n"
                + new Yaml(options).dump(map);
    }

    static void read(String yaml, MineState state) {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(yaml);
        } catch (RuntimeException e) {
            return; // an unreadable state file just means the mine starts fresh
        }
        // A document whose root isn't a mapping also leaves the state as it was.
        if (!(root instanceof Map<?, ?> map)) return;

        List<ResetPlan.StepRef> steps = new ArrayList<>();
        if (map.get("last-plan") instanceof List<?> list) {
            for (Object entry : list) {
                String s = String.valueOf(entry);
                // lastIndexOf lets a variant name contain '#', so a#b#3 splits into a#b and 3. A
                // missing '#' or an empty variant name skips the entry.
                int hash = s.lastIndexOf('#');
                if (hash <= 0) continue;
                try {
                    steps.add(new ResetPlan.StepRef(s.substring(0, hash), Integer.parseInt(s.substring(hash + 1))));
                } catch (NumberFormatException ignored) {
                    // corrupted entry: drop it
                }
            }
        }

        Map<String, Integer> cycles = new HashMap<>();
        if (map.get("cycles") instanceof Map<?, ?> c) {
            c.forEach((key, value) -> {
                // Non-numeric values are skipped, and numbers are narrowed to int.
                if (value instanceof Number n) cycles.put(String.valueOf(key), n.intValue());
            });
        }

        Map<MineState.Pos, String> placed = new HashMap<>();
        if (map.get("placed-blocks") instanceof Map<?, ?> worlds) {
            worlds.forEach((world, blocks) -> {
                if (!(blocks instanceof List<?> worldBlocks)) return;
                for (Object blockEntry : worldBlocks) {
                    // Splitting on single spaces must give exactly four parts, so a type that
                    // contains a space is dropped.
                    String[] parts = String.valueOf(blockEntry).trim().split(" ");
                    if (parts.length != 4) continue;
                    // Stops adding once MineState.MAX_PLACED entries are read, matching the cap
                    // enforced at runtime.
                    if (placed.size() >= MineState.MAX_PLACED) continue;
                    try {
                        placed.put(new MineState.Pos(String.valueOf(world),
                                Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])), parts[3]);
                    } catch (NumberFormatException ignored) {
                        // corrupted entry: drop it
                    }
                }
            });
        }

        state.load(cycles, new ResetPlan(steps), number(map.get("last-reset")),
                number(map.get("total-blocks")), number(map.get("remaining-blocks")), placed);
    }

    private static long number(Object value) {
        // Missing or non-numeric values read as 0, and negative values are raised to 0.
        return value instanceof Number n ? Math.max(0, n.longValue()) : 0;
    }
}
