/*
 * Edits one variant of a mine: a paged list of its steps by position, plus bar buttons for the
 * step roll mode, the variant's rules, its weight, its icon and adding a step. As in the variant
 * list, the definition and variant are fetched again for every draw and click. Each change is an
 * editMine function that returns the definition unchanged when the variant or the step position no
 * longer exists. Adding a step goes region pick, then StepTypeMenu, then a follow-up that depends
 * on the content kind. Moving a step swaps it in the definition and, if that succeeded, swaps the
 * saved runtime state as well.
 */
package me.evsalix.catamines.gui;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.AdminPermission;
import me.evsalix.catamines.items.ItemLibrary;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.RegionDefinition;
import me.evsalix.catamines.model.RollMode;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.model.Triggers;
import me.evsalix.catamines.model.Variant;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.worldedit.CompiledMine;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/** One variant: weight, step rule, icon, rules, the step list and each step's chance and content. */
public final class VariantMenu extends PagedMenu<Integer> {

    /**
     * Mine and variant are held by name only and resolved through the registry on each use.
     */
    private final String mine;
    private final String variant;

    public VariantMenu(CataMines plugin, Player player, Menu parent, String mine, String variant) {
        super(plugin, player, parent);
        this.mine = mine;
        this.variant = variant;
    }

    @Override
    protected Component title() {
        return Message.GUI_TITLE_VARIANT.component(player, mine, variant);
    }

    private Optional<MineDefinition> definition() {
        return plugin.getMineRegistry().get(mine).map(Mine::definition);
    }

    private Optional<Variant> current() {
        return definition().map(d -> d.variants().get(variant));
    }

    @Override
    protected List<Integer> entries() {
        // Entries are zero-based step positions, so three steps give [0, 1, 2]; labels and edit
        // descriptions show them plus one.
        return current().map(v -> IntStream.range(0, v.steps().size()).boxed().toList()).orElse(List.of());
    }

    @Override
    protected void draw() {
        if (current().isEmpty()) {
            Bukkit.getScheduler().runTask(plugin, () -> parent.open()); // the variant or its mine is gone
            return;
        }
        super.draw();
        MineDefinition definition = definition().orElseThrow();
        Variant v = current().orElseThrow();

        RollMode roll = v.stepsRoll();
        set(bar() + 7, Icons.item(Material.COMPARATOR, Icons.STEPS_ROLL, player, roll.toString(),
                        MineMenus.rollDescription(roll, MineMenus.Group.STEPS, player)),
                type -> {
                    // The current step count goes into nextRoll, as the variant count does for the
                    // variant roll.
                    RollMode next = MineMenus.nextRoll(roll, type, MineMenus.Group.STEPS, v.steps().size());
                    if (!next.equals(roll)) editMine(mine, "set", "variant " + variant + " steps-roll " + next,
                            d -> {
                                Variant changed = d.variants().get(variant);
                                return changed == null ? d : d.withVariant(variant, changed.withStepsRoll(next));
                            });
                });

        // Sum of the weights of every variant in the mine, not only this one, for the weight
        // button's odds text.
        double total = definition.variants().values().stream().mapToDouble(Variant::weight).sum();
        set(bar() + 2, Icons.item(Material.WRITABLE_BOOK, Icons.VARIANT_RULES, player,
                        MineMenus.ruleCount(v.triggers())),
                type -> new TriggersMenu(plugin, player, this, mine,
                        RuleScope.variant(variant), Component.text(variant)).open());

        // The weight competes with the other variants, so its odds follow the mine's variant roll
        // mode rather than this variant's step roll mode.
        MineMenus.Odds odds = MineMenus.Odds.of(definition.variantsRoll(), MineMenus.Group.VARIANTS);
        set(bar() + 1, MineMenus.oddsButton(player, Message.GUI_ODDS_WHAT_VARIANT, odds, v.weight(), total),
                type -> MineMenus.oddsButtonClick(this, player, mine, odds, v.weight(), type,
                        1.0, Double.MAX_VALUE, this::setWeight));

        set(bar() + 6, Icons.item(MineMenus.iconItem(v), Icons.VARIANT_ICON, player,
                (v.icon() != null ? Message.GUI_ICON_OWN : Message.GUI_ICON_AUTO).component(player)),
                type -> {
                    // Right-click resets an own icon to automatic; setting an icon happens through
                    // ownItemClicked instead.
                    if (type.isRightClick() && v.icon() != null) setIcon(null);
                });

        set(bar() + 8, Icons.item(Material.EMERALD, Icons.STEP_ADD, player), type -> {
            if (allowed("set", mine)) new RegionPickMenu(plugin, player, this, mine, this::pickContent).open();
        });
    }

    /** An item of the player's own clicked → make it the variant's icon. */
    @Override
    protected boolean ownItemClicked(ItemStack item, ClickType type) {
        // The clicked item is turned into give syntax and stored as the icon; the edit's result
        // becomes the return value.
        return setIcon(ItemLibrary.toGiveSyntax(item));
    }

    private boolean setIcon(@Nullable String icon) {
        return editMine(mine, "settings", "variant " + variant + " icon "
                + (icon == null ? "default" : icon), d -> {
            Variant changed = d.variants().get(variant);
            return changed == null ? d : d.withVariant(variant, changed.withIcon(icon));
        });
    }

    /** After the region is picked — choose a fill type and whatever matches it. */
    private void pickContent(String region) {
        // StepTypeMenu is told whether the region is a schematic region; the flag is false if the
        // mine or region cannot be found.
        boolean schematic = definition()
                .map(d -> d.regions().get(region) instanceof RegionDefinition.Schematic)
                .orElse(false);
        new StepTypeMenu(plugin, player, this, region, schematic, kind -> {
            switch (kind) {
                case BLOCKS -> {
                    if (addStep(region, new Step.Blocks(List.of()))) {
                        // The new step is appended, so a fresh entries() call puts it at size
                        // minus one; with two existing steps the block editor opens on index 2.
                        new BlockListMenu(plugin, player, this, mine, variant, entries().size() - 1).open();
                    } else {
                        // If the step could not be added, this menu is shown again.
                        open();
                    }
                }
                case PATTERN -> askPattern(region, pattern -> addStep(region, new Step.Pattern(pattern)));
                case SCHEMATIC -> {
                    // A schematic step needs no further input; the menu reopens whether or not the
                    // edit succeeded.
                    addStep(region, new Step.Schematic());
                    open();
                }
            }
        }).open();
    }

    /** Asks for a block pattern and checks the permission for it and whether it is valid. */
    private void askPattern(String region, Consumer<String> use) {
        ask(Message.GUI_PROMPT_PATTERN, pattern -> {
            // The permission check runs before the pattern is parsed.
            if (!AdminPermission.allowsBlock(player, pattern)) {
                Message.NO_NBT_PERMISSION.send(player);
                return;
            }
            String world = definition()
                    .map(d -> d.regions().get(region))
                    .map(RegionDefinition::world)
                    .orElse(null);
            // The pattern is checked against the region's world; when the region or world cannot
            // be found, no check is made and the pattern is passed on.
            String problem = world == null ? null : CompiledMine.patternProblem(pattern, world);
            if (problem != null) {
                Message.PATTERN_INVALID.send(player, pattern, problem);
                return;
            }
            use.accept(pattern);
        });
    }

    private boolean addStep(String region, Step.Content content) {
        return editMine(mine, "set", "variant " + variant + " add step " + region, d -> {
            Variant changed = d.variants().get(variant);
            return changed == null ? d : d.withVariant(variant,
                    changed.withAddedStep(new Step(region, content, 100.0, Triggers.NONE)));
        });
    }

    private void setWeight(double weight) {
        editMine(mine, "set", "variant " + variant + " weight", d -> {
            Variant changed = d.variants().get(variant);
            return changed == null ? d : d.withVariant(variant, changed.withWeight(weight));
        });
    }

    @Override
    protected ItemStack icon(Integer index) {
        Step step = current().orElseThrow().steps().get(index);
        Component content = StepEdits.content(step, player);
        Component replace = (step.refill() == Step.Refill.AIR ? Message.GUI_REPLACE_AIR : Message.GUI_REPLACE_ALL)
                .component(player);
        Variant v = current().orElseThrow();
        // Sum of the chances of this variant's steps only, used with the step's own chance for its
        // odds text.
        double total = v.steps().stream().mapToDouble(Step::chance).sum();
        return Icons.item(MineMenus.iconItem(step), Icons.STEP, player, index + 1, step.region(),
                content, replace, MineMenus.Odds.of(v.stepsRoll(), MineMenus.Group.STEPS)
                        .text(step.chance(), total, player));
    }

    @Override
    protected @Nullable Click click(Integer index) {
        return type -> {
            // The position is checked against the current step count, so a click on a step removed
            // since drawing does nothing.
            Step step = current().map(v -> index < v.steps().size() ? v.steps().get(index) : null)
                    .orElse(null);
            if (step == null) return;
            // Shift-clicks are handled as moves before the odds editor sees them.
            if (type == ClickType.SHIFT_LEFT || type == ClickType.SHIFT_RIGHT) {
                move(index, type == ClickType.SHIFT_LEFT ? -1 : 1);
                return;
            }
            MineMenus.Odds odds = MineMenus.Odds.of(current().orElseThrow().stepsRoll(),
                    MineMenus.Group.STEPS);
            // Shift-clicks move a step chance by 10.0, up to 100.0.
            if (MineMenus.editOdds(this, player, mine, odds, step.chance(), type, 10.0, 100.0,
                    c -> setChance(index, step, c))) return;
            switch (type) {
                case LEFT -> new StepEdits(plugin, player, this, mine, variant, index).menu().open();
                case RIGHT -> {
                    // Schematic steps have no refill toggle.
                    if (step.content() instanceof Step.Schematic) return;
                    // AIR becomes ALL; any other refill becomes AIR.
                    Step.Refill next = step.refill() == Step.Refill.AIR ? Step.Refill.ALL : Step.Refill.AIR;
                    editStep(index, "refill " + next.name().toLowerCase(), step.withRefill(next));
                }
                case SWAP_OFFHAND -> new TriggersMenu(plugin, player, this, mine,
                        RuleScope.step(variant, index), Message.GUI_RULES_OF_STEP.component(player, variant, index + 1)).open();
                case DROP, CONTROL_DROP -> editMine(mine, "unset",
                        "variant " + variant + " delete step " + (index + 1), d -> {
                            Variant changed = d.variants().get(variant);
                            // Deletion re-checks that the position still exists when the edit
                            // runs.
                            return changed == null || index >= changed.steps().size() ? d
                                    : d.withVariant(variant, changed.withoutStep(index));
                        });
                default -> {}
            }
        };
    }

    /** Swaps a step with a neighbour and moves its saved state along. */
    private void move(int index, int by) {
        int to = index + by;
        // A move past either end is ignored; index 0 with SHIFT_LEFT gives -1, and nothing
        // changes.
        if (to < 0 || to >= entries().size()) return;
        if (editMine(mine, "set", "variant " + variant + " move step " + (index + 1) + " to " + (to + 1),
                d -> {
                    Variant changed = d.variants().get(variant);
                    // Both positions must still exist, checked through the larger of the two.
                    return changed == null || Math.max(index, to) >= changed.steps().size() ? d
                            : d.withVariant(variant, changed.withStepsSwapped(index, to));
                })) {
            plugin.getMineRegistry().get(mine).ifPresent(found -> {
                // The runtime state is swapped only after the definition edit succeeded, then
                // saved.
                found.state().swapSteps(variant, index, to);
                plugin.getMineRegistry().saveState(found);
            });
        }
    }

    private void setChance(int index, Step step, double chance) {
        // The new step is the clicked step as captured at click time, with only its chance
        // replaced.
        editStep(index, "chance " + MineMenus.number(chance), step.withChance(chance));
    }

    private boolean editStep(int index, String what, Step step) {
        // The whole step at that position is replaced by the given one.
        return editMine(mine, "set", "variant " + variant + " step " + (index + 1) + " " + what, d -> {
            Variant changed = d.variants().get(variant);
            return changed == null || index >= changed.steps().size() ? d
                    : d.withVariant(variant, changed.withStep(index, step));
        });
    }
}
