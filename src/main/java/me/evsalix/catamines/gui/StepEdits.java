/*
 * Carries out the edits the step menus offer for one step. The step is found each time by mine
 * name, variant name and 0-based index through the plugin's mine registry and RuleScope.step, so a
 * step deleted elsewhere simply reads as empty. Every change goes through edit, which wraps a Step
 * operator in RuleScope.withStep and hands it to the menu's checked edit under the set permission,
 * with a readable description. Region and content-kind changes open picker menus whose callbacks
 * apply the edit and then open a menu. Pattern input comes through a chat prompt and is checked by
 * patternProblem before it is used.
 */
package me.evsalix.catamines.gui;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.AdminPermission;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.BlockEntry;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.RegionDefinition;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.model.yaml.PercentPattern;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.worldedit.CompiledMine;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Edits to one step of a variant: region, content kind and patterns. The
 * step is looked up again by variant and index on every read.
 */
final class StepEdits {
    private final CataMines plugin;
    private final Player player;
    /**
     * The variant menu becomes the parent of any block-list or step menu built by menu(), so those
     * menus go back to the variant rather than to each other.
     */
    private final Menu variantMenu;
    private final String mine;
    private final String variant;
    private final int index;

    StepEdits(CataMines plugin, Player player, Menu variantMenu, String mine, String variant, int index) {
        this.plugin = plugin;
        this.player = player;
        this.variantMenu = variantMenu;
        this.mine = mine;
        this.variant = variant;
        this.index = index;
    }

    Optional<MineDefinition> definition() {
        return plugin.getMineRegistry().get(mine).map(Mine::definition);
    }

    Optional<Step> step() {
        return definition().map(d -> RuleScope.step(d, variant, index));
    }

    /** The menu matching the step's content — a block list or the step overview. */
    Menu menu() {
        // A missing step falls to the StepMenu branch, whose draw then goes back.
        return step().map(Step::content).orElse(null) instanceof Step.Blocks
                ? new BlockListMenu(plugin, player, variantMenu, mine, variant, index)
                : new StepMenu(plugin, player, variantMenu, mine, variant, index);
    }

    void pickRegion(Menu from) {
        new RegionPickMenu(plugin, player, from, mine, region -> {
            // The chosen region is written to the step, then the menu the pick started from is
            // opened again.
            edit(from, "region " + region, s -> s.withRegion(region));
            from.open();
        }).open();
    }

    /** Picks the new content kind, converting a pattern to blocks when possible. */
    void switchContent(Menu from) {
        Step step = step().orElse(null);
        if (step == null) {
            return;
        }
        // This is true only when the step's region exists and is a schematic region; the picker
        // offers schematic content only in that case.
        boolean schematic = definition()
                .map(d -> d.regions().get(step.region()))
                .map(region -> region instanceof RegionDefinition.Schematic)
                .orElse(false);
        new StepTypeMenu(plugin, player, from, step.region(), schematic, kind -> {
            switch (kind) {
                case BLOCKS -> {
                    // Picking blocks on a step that already has a block list changes nothing and
                    // just opens the block list.
                    if (!(step.content() instanceof Step.Blocks)) {
                        List<BlockEntry> blocks = step.content() instanceof Step.Pattern pattern
                                ? PercentPattern.toBlocks(pattern.pattern()).orElse(null)
                                : List.of();
                        if (blocks == null) {
                            Message.GUI_STEP_PATTERN_DROPPED.send(player);
                            blocks = List.of();
                        }
                        Step.Content content = new Step.Blocks(blocks);
                        // The operator is applied to the step as it stands at edit time, but the
                        // content was built from the step read when the picker opened.
                        edit(from, "blocks", s -> s.withContent(content));
                    }
                    menu().open();
                }
                case PATTERN -> askPattern(from, step, typed -> {
                    // menu() reads the step again, so after this edit it opens the view for
                    // pattern content.
                    edit(from, "pattern " + typed, s -> s.withContent(new Step.Pattern(typed)));
                    menu().open();
                });
                case SCHEMATIC -> {
                    edit(from, "schematic", s -> s.withContent(new Step.Schematic()));
                    menu().open();
                }
            }
        }).open();
    }

    /**
     * Prompts for a pattern and hands it to use once it is accepted; otherwise
     * reports the problem and reopens the from menu, as on cancel.
     */
    void askPattern(Menu from, Step step, Consumer<String> use) {
        // Without the set permission for this mine, no prompt is opened.
        if (!from.allowed("set", mine)) {
            return;
        }
        ChatInput.ask(plugin, player, Message.GUI_PROMPT_PATTERN, pattern -> {
            String problem = patternProblem(pattern, step.region());
            if (problem == null) {
                use.accept(pattern);
            } else {
                // An empty problem string was already reported by patternProblem, so only
                // non-empty problems are sent here.
                if (!problem.isEmpty()) {
                    Message.PATTERN_INVALID.send(player, pattern, problem);
                }
                reopen(from);
            }
        }, () -> reopen(from));
        // Offers the current content as click-to-fill text.
        String current = current(step);
        if (current != null) {
            Message.GUI_LINE_CURRENT.send(
                    player,
                    Component.text(current).clickEvent(ClickEvent.suggestCommand(current)));
        }
    }

    /**
     * Why a typed pattern is rejected, or null when it is acceptable: the
     * parser's message against the target region's world, plus the per-block
     * NBT permission gate. An empty string means already reported to the
     * player.
     */
    @Nullable
    String patternProblem(String pattern, String region) {
        // The NBT permission check comes first and sends its own message, so the empty string it
        // returns tells askPattern not to report the problem again.
        if (!AdminPermission.allowsBlock(player, pattern)) {
            Message.NO_NBT_PERMISSION.send(player);
            return "";
        }
        String world = definition()
                .map(d -> d.regions().get(region))
                .map(RegionDefinition::world)
                .orElse(null);
        // When the region or its world cannot be resolved, no parser check runs and null, meaning
        // acceptable, is returned.
        return world == null ? null : CompiledMine.patternProblem(pattern, world);
    }

    /** The shared content row label, from the player's point of view. */
    static Component content(Step step, Player viewer) {
        return switch (step.content()) {
            case Step.Blocks blocks -> Message.GUI_CONTENT_BLOCKS.component(viewer, blocks.entries().size());
            case Step.Pattern pattern -> Message.GUI_CONTENT_PATTERN.component(viewer, pattern.pattern());
            case Step.Schematic ignored -> Message.GUI_CONTENT_SCHEMATIC.component(viewer);
        };
    }

    /** The step's content as typeable text, for the prompt's current line. */
    @Nullable
    private static String current(Step step) {
        return switch (step.content()) {
            case Step.Pattern pattern -> pattern.pattern();
            case Step.Blocks blocks when blocks.entries().isEmpty() -> null;
            // Each entry becomes its percent share of the total weight followed by its block, and
            // the entries are joined by commas. The share is scaled by 1000, rounded and divided
            // by 10 to keep one decimal, so a share of 0.3333 gives 333 and then 33.3%.
            case Step.Blocks blocks -> String.join(",", blocks.entries().stream()
                    .map(e -> MineMenus.number(Math.round(e.weight() / blocks.totalWeight() * 1000.0) / 10.0) + "%"
                            + e.block())
                    .toList());
            default -> null;
        };
    }

    /** Applies change to the step through the menu's checked edit; returns whether it was applied. */
    boolean edit(Menu from, String what, UnaryOperator<Step> change) {
        // The change note names the step 1-based: index 0 on variant a with what set to "blocks"
        // becomes "variant a step 1 blocks".
        return from.editMineChecked(mine, "set", "variant " + variant + " step " + (index + 1) + " " + what, d -> RuleScope.withStep(d, variant, index, change));
    }

    private void reopen(Menu menu) {
        // Opening is deferred to a scheduler task and skipped if the player has logged off by the
        // time it runs.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                menu.open();
            }
        });
    }
}
