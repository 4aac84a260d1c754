/*
 * Draws the four-row editor for a pattern or schematic step. It puts the content button at slot
 * 11, the region at 13, the content-kind switch at 15 and the step's odds on the bar, all acting
 * through a StepEdits for the same step. Each draw reads the step again. A step that has gone or
 * has become a block list sends the player back instead.
 */
package me.evsalix.catamines.gui;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.model.Variant;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * One step of a variant with pattern or schematic content: region, content
 * and chance are editable here. Block-list steps go back.
 */
public final class StepMenu extends Menu {
    private final String variant;
    private final int index;
    private final StepEdits edits;

    public StepMenu(CataMines plugin, Player player, Menu parent, String mine, String variant, int index) {
        super(plugin, player, parent);
        this.variant = variant;
        this.index = index;
        // The edits get this menu's parent, so the menus they open go back there.
        this.edits = new StepEdits(plugin, player, parent, mine, variant, index);
    }

    @Override
    protected Component title() {
        return Message.GUI_TITLE_STEP.component(player, variant, index + 1);
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    protected void draw() {
        Step step = edits.step().orElse(null);
        // Block-list steps are shown by BlockListMenu, so this menu leaves for them just as it
        // does for a missing step.
        if (step == null || step.content() instanceof Step.Blocks) {
            backLater();
            return;
        }
        String mine = edits.definition().orElseThrow().name();
        if (step.content() instanceof Step.Pattern pattern) {
            set(11, Icons.item(Material.PAPER, Icons.STEP_PATTERN, player, pattern.pattern()), type -> edits.askPattern(this, step, typed -> {
                // Once a pattern is accepted and applied, the menu is scheduled to reopen and draw
                // the new content.
                edits.edit(this, "pattern " + typed, s -> s.withContent(new Step.Pattern(typed)));
                reopenLater();
            }));
        } else {
            set(11, Icons.item(Material.STRUCTURE_BLOCK, Icons.STEP_SCHEMATIC, player), null);
        }
        set(13, Icons.item(Material.MAP, Icons.STEP_REGION, player, step.region()), type -> {
            // Region and content changes both need the set permission on this mine.
            if (allowed("set", mine)) {
                edits.pickRegion(this);
            }
        });
        set(15, Icons.item(Material.STONE, Icons.STEP_FILL, player, StepEdits.content(step, player)), type -> {
            if (allowed("set", mine)) {
                edits.switchContent(this);
            }
        });
        Variant v = edits.definition().map(d -> d.variants().get(variant)).orElseThrow();
        MineMenus.Odds odds = MineMenus.Odds.of(v.stepsRoll(), MineMenus.Group.STEPS);
        // The odds button receives this step's chance together with the sum of all step chances in
        // the variant, for example 25 against a total of 100.
        double total = v.steps().stream().mapToDouble(Step::chance).sum();
        set(
                bar() + 1,
                MineMenus.oddsButton(player, Message.GUI_ODDS_WHAT_STEP, odds, step.chance(), total),
                type -> MineMenus.oddsButtonClick(
                        this, player, mine, odds, step.chance(), type, 10.0, 100.0,
                        chance -> edits.edit(this, "chance " + MineMenus.number(chance), s -> s.withChance(chance))));
    }
}
