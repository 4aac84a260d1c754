/*
 * Turns a command target into located steps of a mine definition, then applies an entry-list edit
 * to every located block-list step, producing a new definition. Callers run resolve first and pass
 * its result to update. Update addresses steps by variant name and index, so the located list
 * should come from the same definition that is passed in.
 */
package me.evsalix.catamines.commands.mine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import me.evsalix.catamines.command.target.CommandTarget;
import me.evsalix.catamines.model.BlockEntry;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.model.Variant;

/**
 * Default step resolution for the editing commands.
 * <p>
 * A target without the third component resolves, per matching variant, to the <em>first</em> step accepted
 * by the default predicate (by default the first step holding a block list). Without a variant component
 * only the first matching variant is used.
 * <p>
 * A target with an explicit <code>&lt;step&gt;</code> resolves to exactly the steps named there.
 */
final class StepTargets {

    /**
     * Variant key, position in that variant's step list, and the step as it was when resolved;
     * update uses the key and position to replace the step in place.
     */
    record Located(String variant, int index, Step step) {
    }

    private StepTargets() {
    }

    static List<Located> resolve(MineDefinition mine, CommandTarget target) {
        return resolve(mine, target, step -> step.content() instanceof Step.Blocks);
    }

    static List<Located> resolve(MineDefinition mine, CommandTarget target, Predicate<Step> byDefault) {
        List<Located> result = new ArrayList<>();
        boolean defaultVariant = target.second() == null;

        for (Map.Entry<String, Variant> entry : mine.variants().entrySet()) {
            if (!CommandTarget.matches(target.second(), entry.getKey())) {
                continue;
            }

            List<Step> steps = entry.getValue().steps();
            for (int index = 0; index < steps.size(); index++) {
                Step step = steps.get(index);
                // With no step component, the break below keeps at most one step per variant: the
                // first one the predicate accepts.
                if (target.third() == null) {
                    if (byDefault.test(step)) {
                        result.add(new Located(entry.getKey(), index, step));
                        break;
                    }

                    continue;
                }

                // With an explicit step component, every step whose region matches is collected,
                // in list order.
                if (CommandTarget.matches(target.third(), step.region())) {
                    result.add(new Located(entry.getKey(), index, step));
                }
            }

            // Without a variant component, the loop stops after the first variant that passes the
            // match check, even if that variant produced no step.
            if (defaultVariant) {
                break;
            }
        }

        return result;
    }

    static MineDefinition update(MineDefinition mine, List<Located> steps, UnaryOperator<List<BlockEntry>> change) {
        // The result is threaded through the loop and each variant is read from it, so several
        // edits in the same variant build on one another instead of overwriting earlier ones.
        MineDefinition result = mine;

        for (Located located : steps) {
            // Steps whose content is not a block list are passed over silently.
            if (!(located.step().content() instanceof Step.Blocks blocks)) {
                continue;
            }

            Variant variant = result.variants().get(located.variant());
            // The change receives a fresh ArrayList copy, so it may mutate the list in place, as
            // UnsetCommand's removeIf does.
            Step updated = located.step().withContent(new Step.Blocks(change.apply(new ArrayList<>(blocks.entries()))));
            result = result.withVariant(located.variant(), variant.withStep(located.index(), updated));
        }

        return result;
    }
}
