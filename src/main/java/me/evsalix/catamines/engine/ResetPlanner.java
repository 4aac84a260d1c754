/*
 * Builds a ResetPlan by rolling which variants fire and then, for each picked variant, which of
 * its steps fire, recording step references in variant-then-step order. Cycle cursors live in the
 * caller's map, under VARIANTS_CYCLE and one stepsCycleKey entry per variant. They are read before
 * each roll and written back afterwards only for cycle mode.
 */
package me.evsalix.catamines.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.random.RandomGenerator;

import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.RollMode;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.model.Variant;

/**
 * Rolls a mine's variants and steps for each reset and advances the cycle
 * cursors.
 */
public final class ResetPlanner {
    public static final String VARIANTS_CYCLE = "variants";

    public static String stepsCycleKey(String variant) {
        return "variant:" + variant;
    }

    private ResetPlanner() {
    }

    /**
     * @param cycles cycle cursors; mutated
     */
    public static ResetPlan plan(MineDefinition mine, Map<String, Integer> cycles, RandomGenerator random) {
        // keySet and values of the same map iterate in matching order, so index i in names and in
        // variants refers to the same variant.
        List<String> names = new ArrayList<>(mine.variants().keySet());
        List<Variant> variants = new ArrayList<>(mine.variants().values());

        Roller.Result pickedVariants = Roller.roll(
                mine.variantsRoll(), variants, Variant::weight,
                cycles.getOrDefault(VARIANTS_CYCLE, 0), random);
        updateCycle(cycles, VARIANTS_CYCLE, mine.variantsRoll(), pickedVariants);

        List<ResetPlan.StepRef> steps = new ArrayList<>();
        for (int variantIndex : pickedVariants.indices()) {
            String name = names.get(variantIndex);
            Variant variant = variants.get(variantIndex);

            String key = stepsCycleKey(name);
            // Steps rolled as "all" still honour each step's own chance.
            RollMode stepsRoll = variant.stepsRoll().kind() == RollMode.Kind.ALL ? RollMode.EACH : variant.stepsRoll();
            Roller.Result pickedSteps = Roller.roll(
                    stepsRoll, variant.steps(), Step::chance,
                    cycles.getOrDefault(key, 0), random);
            // The variant's configured mode is passed, not the substituted one; ALL is not CYCLE
            // either way, so no cursor is written.
            updateCycle(cycles, key, variant.stepsRoll(), pickedSteps);

            for (int stepIndex : pickedSteps.indices()) {
                steps.add(new ResetPlan.StepRef(name, stepIndex));
            }
        }

        return new ResetPlan(steps);
    }

    private static void updateCycle(Map<String, Integer> cycles, String key, RollMode mode, Roller.Result result) {
        if (mode.kind() == RollMode.Kind.CYCLE) {
            cycles.put(key, result.nextCycle());
        }
    }

    /**
     * Uses a throwaway cursor map, so cycle modes always start at cursor 0 and nothing is kept.
     */
    public static ResetPlan plan(MineDefinition mine, RandomGenerator random) {
        return plan(mine, new HashMap<>(), random);
    }
}
