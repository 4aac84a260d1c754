/*
 * Holds the ordered step references chosen for one reset and answers which step a site belongs to.
 * placedBy walks the list from the end so the last covering step wins. sourceOf adds a content
 * check and a search of inactive steps before falling back to placedBy. References are resolved
 * against a MineDefinition on every query, so ones that no longer resolve are skipped.
 */
package me.evsalix.catamines.engine;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.model.Variant;

/**
 * The chosen step activations for one reset, in placement order.
 *
 * @param steps active steps in the order they paint; later placements overwrite earlier ones
 */
public record ResetPlan(List<StepRef> steps) {
    public static final ResetPlan EMPTY = new ResetPlan(List.of());

    public ResetPlan {
        // The list is copied so the plan stays immutable; List.copyOf also rejects a null list or
        // null elements.
        steps = List.copyOf(steps);
    }

    /** A step addressed relative to its mine: variant name plus index into {@code steps}. */
    public record StepRef(String variant, int index) {
        public Optional<Step> resolve(MineDefinition mine) {
            Variant variant = mine.variants().get(this.variant);
            // An unknown variant name or an index outside the variant's step list resolves to
            // empty instead of throwing.
            if (variant == null || index < 0 || index >= variant.steps().size()) {
                return Optional.empty();
            }

            return Optional.of(variant.steps().get(index));
        }
    }

    /** The last placement containing the position wins, matching paint order. */
    public Optional<StepRef> placedBy(MineDefinition mine, Predicate<String> regionContains) {
        // Scanning from the end returns the topmost painter: with steps [a, b] both covering a
        // site, b is returned.
        for (int i = steps.size() - 1; i >= 0; i--) {
            StepRef ref = steps.get(i);
            Optional<Step> step = ref.resolve(mine);
            if (step.isPresent() && regionContains.test(step.get().region())) {
                return Optional.of(ref);
            }
        }
        return Optional.empty();
    }

    /**
     * Source attribution by reachability: the last active step that covers the
     * site and could have placed its content wins (same rule as
     * {@link #placedBy}). Failing that, inactive steps are searched, variants
     * of this plan first, then the rest in mine order, last step first. With
     * no match at all, falls back to {@link #placedBy}.
     *
     * @param couldPlace the site's content-rule check for a step
     */
    public Optional<StepRef> sourceOf(
            MineDefinition mine,
            Predicate<String> regionContains,
            Predicate<StepRef> couldPlace) {
        // Active steps take precedence over inactive ones.
        for (int i = steps.size() - 1; i >= 0; i--) {
            if (matches(steps.get(i), mine, regionContains, couldPlace)) {
                return Optional.of(steps.get(i));
            }
        }

        // Variants already in this plan come first, in their first-use order, then the remaining
        // mine variants; the LinkedHashSet drops duplicates while keeping first positions.
        Set<String> order = new LinkedHashSet<>(variants());
        order.addAll(mine.variants().keySet());
        for (String name : order) {
            Variant variant = mine.variants().get(name);
            // Plan variants that the mine does not define are skipped.
            if (variant == null) {
                continue;
            }
            for (int i = variant.steps().size() - 1; i >= 0; i--) {
                StepRef ref = new StepRef(name, i);
                // Active refs were already tested in the first loop, so they are skipped here.
                if (!steps.contains(ref) && matches(ref, mine, regionContains, couldPlace)) {
                    return Optional.of(ref);
                }
            }
        }
        // This fallback ignores couldPlace and returns any covering active step, or empty.
        return placedBy(mine, regionContains);
    }

    /** Whether the step exists, its region covers the site, and it could have placed the site's content. */
    private static boolean matches(
            StepRef ref,
            MineDefinition mine,
            Predicate<String> regionContains,
            Predicate<StepRef> couldPlace) {
        Optional<Step> step = ref.resolve(mine);
        return step.isPresent() && regionContains.test(step.get().region()) && couldPlace.test(ref);
    }

    public List<String> variants() {
        // Variant names in order of first appearance, without repeats.
        return steps.stream().map(StepRef::variant).distinct().toList();
    }
}
