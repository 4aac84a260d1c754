/*
 * Shows the block list of one step in a mine variant as a paged menu. The step is looked up in the
 * mine registry on every call instead of being stored, so drawing, icons and clicks each see the
 * current definition. Every change goes through editMine with a command-style description and a
 * function that rebuilds the mine definition; editBlocks and RuleScope.withStep narrow that
 * function to this step. Entry clicks open the drops or triggers menus, change the block, adjust
 * its weight or remove it. An item clicked in the player's own inventory, or a block the player
 * looks at, is added to the list.
 */
package me.evsalix.catamines.gui;

import com.sk89q.worldedit.extension.input.InputParseException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.UnaryOperator;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.AdminPermission;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.BlockEntry;
import me.evsalix.catamines.model.Drops;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.model.Triggers;
import me.evsalix.catamines.model.Variant;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.worldedit.BaseBlockParser;
import me.evsalix.catamines.worldedit.BlockStrings;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/** A paged list of the blocks in one step of a mine variant. */
public final class BlockListMenu extends PagedMenu<String> {
    /**
     * Mine and variant are held by name and the step as a zero-based index. Edit descriptions show
     * the step number plus one.
     */
    private final String mine;
    private final String variant;
    private final int stepIndex;

    /** A block menu over the {@code stepIndex}-th step of {@code mine}'s {@code variant}. */
    public BlockListMenu(
            final CataMines plugin,
            final Player player,
            final Menu parent,
            final String mine,
            final String variant,
            final int stepIndex
    ) {
        super(plugin, player, parent);
        this.mine = mine;
        this.variant = variant;
        this.stepIndex = stepIndex;
    }

    @Override
    protected Component title() {
        // The region shows "?" when the step cannot be resolved or does not hold blocks.
        final String region = step().map(Step::region).orElse("?");
        return Message.GUI_TITLE_BLOCKS.component(player, this.mine, this.variant, region);
    }

    /**
     * Empty when the mine is missing, the variant name is absent (the map returns null, which
     * Optional.map turns into empty), the index is past the last step, or the step's content is
     * not a block list.
     */
    private Optional<Step> step() {
        return this.plugin.getMineRegistry().get(this.mine)
                .map(Mine::definition)
                .map(d -> d.variants().get(this.variant))
                .filter(v -> this.stepIndex < v.steps().size())
                .map(v -> v.steps().get(this.stepIndex))
                .filter(s -> s.content() instanceof Step.Blocks);
    }

    private Optional<Step.Blocks> blocks() {
        // The cast cannot fail, because step() has already filtered on Step.Blocks.
        return step().map(s -> (Step.Blocks) s.content());
    }

    @Override
    protected List<String> entries() {
        // Entries are the block strings in list order, and each one also serves as the key for
        // icon and click. A step that cannot be resolved gives an empty page.
        return blocks().map(b -> b.entries().stream().map(BlockEntry::block).toList()).orElse(List.of());
    }

    @Override
    protected void draw() {
        // When the step has vanished or stopped holding blocks, nothing is drawn and backLater is
        // called instead.
        if (blocks().isEmpty()) {
            backLater();
            return;
        }
        super.draw();
        // These orElseThrow calls depend on blocks() having just returned a value, which means the
        // mine, variant and step all resolved.
        final Variant v = this.plugin.getMineRegistry().get(this.mine).map(Mine::definition)
                .map(d -> d.variants().get(this.variant)).orElseThrow();
        final Step step = step().orElseThrow();
        final MineMenus.Odds odds = MineMenus.Odds.of(v.stepsRoll(), MineMenus.Group.STEPS);
        // Sums the chance of every step in the variant, so the odds button can show and set this
        // step's chance against that total.
        final double total = v.steps().stream().mapToDouble(Step::chance).sum();
        set(bar() + 1,
                MineMenus.oddsButton(this.player, Message.GUI_ODDS_WHAT_STEP, odds, step.chance(), total),
                type -> MineMenus.oddsButtonClick(this, this.player, this.mine, odds, step.chance(), type,
                        10, 100,
                        chance -> editMine(this.mine, "set",
                                "variant " + this.variant + " step " + (this.stepIndex + 1)
                                        + " chance " + MineMenus.number(chance),
                                d -> RuleScope.withStep(d, this.variant, this.stepIndex,
                                        s -> s.withChance(chance)))));

        // A single StepEdits serves both buttons below. It is given this menu's parent, not this
        // menu.
        final StepEdits edits = edits();
        set(bar() + 6, Icons.item(Material.MAP, Icons.STEP_REGION, this.player, step.region()),
                type -> {
                    // The permission is checked when the button is clicked, not when the menu is
                    // drawn.
                    if (allowed("set", this.mine)) {
                        edits.pickRegion(this);
                    }
                });
        set(bar() + 7,
                Icons.item(Material.STONE, Icons.STEP_FILL, this.player, StepEdits.content(step, this.player)),
                type -> {
                    if (allowed("set", this.mine)) {
                        edits.switchContent(this);
                    }
                });

        set(bar() + 2, Icons.item(Material.SPYGLASS, Icons.BLOCKS_LOOK_AT, this.player), type -> {
            if (allowed("set", this.mine)) {
                lookAtBlock();
            }
        });
        set(bar() + 8, Icons.item(Material.BOOK, Icons.BLOCKS_HELP, this.player,
                MineMenus.number(blocks().orElseThrow().totalWeight())), null);
    }

    @Override
    protected ItemStack icon(final String block) {
        final Step.Blocks blocks = blocks().orElseThrow();
        // The entry is found again by its block string, because the page passes only the string.
        final BlockEntry entry = blocks.entries().get(blocks.indexOf(block));
        final double total = blocks.totalWeight();
        // Gives a percentage with one decimal. For weight 3 out of total 8: 3/8 × 1000 = 375,
        // rounded to 375, then divided by 10.0 gives 37.5. A total of zero or less gives 0 and
        // avoids dividing by zero.
        final double probability = total <= 0 ? 0 : Math.round(entry.weight() / total * 1000) / 10.0;

        final List<Component> extras = new ArrayList<>();
        // Each extra line appears only when the entry differs from the plain case: it has
        // triggers, hits other than 1, hardness other than 1.0, or a match mode other than TYPE.
        if (!entry.triggers().isEmpty()) {
            extras.add(Message.GUI_BLOCK_HAS_RULES.component(this.player));
        }
        if (entry.hits() != 1) {
            extras.add(Message.GUI_BLOCK_HITS.component(this.player, String.valueOf(entry.hits())));
        }
        if (entry.hardness() != 1.0) {
            extras.add(Message.GUI_BLOCK_HARDNESS.component(this.player, MineMenus.number(entry.hardness())));
        }
        if (entry.matchBy() != BlockEntry.MatchBy.TYPE) {
            extras.add(Message.GUI_BLOCK_MATCHED_BY.component(this.player,
                    entry.matchBy().name().toLowerCase(Locale.ROOT)));
        }
        final Component extra = extras.isEmpty() ? Component.empty()
                : Component.join(JoinConfiguration.separator(Component.text(", ")), extras);
        final Drops drops = entry.drops();
        // The four cases are: no custom items with replace gives none; no items without replace
        // gives vanilla; items with replace gives custom; items without replace gives both.
        final Message dropsText = drops.items().isEmpty()
                ? drops.replace() ? Message.GUI_BLOCK_DROPS_NONE : Message.GUI_BLOCK_DROPS_VANILLA
                : drops.replace() ? Message.GUI_BLOCK_DROPS_CUSTOM : Message.GUI_BLOCK_DROPS_BOTH;

        // Long strings are cut to 45 characters plus "...", so the name shown is at most 48
        // characters.
        final String shown = block.length() > 48 ? block.substring(0, 45) + "..." : block;
        return Icons.item(MineMenus.item(block), Icons.BLOCK, this.player, shown,
                MineMenus.number(entry.weight()), MineMenus.number(probability),
                dropsText.component(this.player), extra);
    }

    @Override
    @Nullable
    protected Menu.Click click(final String block) {
        return type -> {
            // The entry is looked up at click time, not when the icon was built. If the block has
            // been removed since the page was drawn, the click does nothing.
            final BlockEntry entry = blocks().map(b -> b.indexOf(block) < 0 ? null : b.entries().get(b.indexOf(block)))
                    .orElse(null);
            if (entry == null) {
                return;
            }
            final double weight = entry.weight();
            switch (type) {
                case LEFT -> new DropsMenu(this.plugin, this.player, this, this.mine, this.variant,
                        this.stepIndex, block).open();
                case RIGHT -> changeBlock(block);
                case SHIFT_LEFT -> setWeight(block, weight + 1);
                // The weight never goes below 1. A weight of 1.5 becomes max(1, 0.5) = 1.
                case SHIFT_RIGHT -> setWeight(block, Math.max(1, weight - 1));
                case NUMBER_KEY -> {
                    if (allowed("set", this.mine)) {
                        ask(Message.GUI_PROMPT_BLOCK_WEIGHT, answer -> {
                            // A reply that parsePositive rejects (it returns null) is reported
                            // back, and the weight is left unchanged.
                            final Double typed = MineMenus.parsePositive(answer);
                            if (typed == null) {
                                Message.GUI_INVALID_NUMBER.send(this.player, answer);
                            } else {
                                setWeight(block, typed);
                            }
                        }, block);
                    }
                }
                case SWAP_OFFHAND -> new TriggersMenu(this.plugin, this.player, this, this.mine,
                        RuleScope.block(this.variant, this.stepIndex, block), Component.text(block)).open();
                // Removal is checked against the "unset" permission inside editMine, not "set".
                case DROP, CONTROL_DROP -> editBlocks("unset", "remove " + block,
                        b -> b.without(block));
                default -> {
                }
            }
        };
    }

    @Override
    protected boolean ownItemClicked(final ItemStack item, final ClickType type) {
        final Material material = item.getType();
        // Air and items that cannot be placed as blocks are refused with a message before any edit
        // is tried.
        if (!material.isBlock() || material.isAir()) {
            Message.GUI_NOT_A_BLOCK.send(this.player);
            return false;
        }
        return addBlock(BlockSources.fromItem(item));
    }

    // Adds (or, for a block already listed, bumps the weight of) `block`.
    private boolean addBlock(final String block) {
        // The checks run in order: block step present and "set" permission, then per-block
        // permission, then WorldEdit parsing. The list is touched only if all of them pass.
        final Step.Blocks blocks = blocks().orElse(null);
        if (blocks == null || !allowed("set", this.mine)) {
            return false;
        }
        if (!AdminPermission.allowsBlock(this.player, block)) {
            Message.NO_NBT_PERMISSION.send(this.player);
            return false;
        }
        try {
            BaseBlockParser.parse(block);
        } catch (final InputParseException | IllegalArgumentException e) {
            Message.SET_INVALID_BLOCKSTATE.send(this.player, block);
            return false;
        }

        final int index = blocks.indexOf(block);
        if (index >= 0) {
            // Listed already, so its weight goes up by one.
            setWeight(block, blocks.entries().get(index).weight() + 1);
            return true;
        }

        // A new entry gets the average of the existing weights, rounded and at least 1; an empty
        // list starts at 100. For weights 10, 20 and 31: 61 / 3 = 20.33, which rounds to 20.
        final double weight = blocks.entries().isEmpty() ? 100
                : Math.max(1, Math.round(blocks.totalWeight() / blocks.entries().size()));
        final String type = BlockStrings.typeOf(block);
        final boolean sameType = blocks.entries().stream()
                .anyMatch(e -> BlockStrings.typeOf(e.block()).equals(type));
        // Match mode is TYPE unless another entry has the same block type. In that case the mode
        // is NBT when the string contains '{', STATES when it contains '[', and otherwise TYPE.
        // The '{' check comes first, so a string with both gets NBT.
        final BlockEntry.MatchBy matchBy = !sameType ? BlockEntry.MatchBy.TYPE
                : block.indexOf('{') >= 0 ? BlockEntry.MatchBy.NBT
                : block.indexOf('[') >= 0 ? BlockEntry.MatchBy.STATES : BlockEntry.MatchBy.TYPE;
        editBlocks("set", block + " " + MineMenus.number(weight), b -> {
            final List<BlockEntry> entries = new ArrayList<>(b.entries());
            // The new entry goes at the end of the list with no triggers.
            entries.add(new BlockEntry(block, weight, Triggers.NONE).withMatchBy(matchBy));
            return new Step.Blocks(entries);
        });
        // Returns true once the edit has been submitted. Whatever editBlocks does with it is not
        // checked.
        return true;
    }

    // Closes the menu and offers chat buttons: one adds the block the player is looking
    // at to this step, the other reopens the menu.
    private void lookAtBlock() {
        this.player.closeInventory();
        // uses(-1) lets the chat buttons be clicked any number of times, and they stay valid for
        // ten minutes.
        final ClickCallback.Options options = ClickCallback.Options.builder()
                .uses(-1)
                .lifetime(Duration.ofMinutes(10))
                .build();
        final Component add = Message.GUI_BUTTON_ADD.component(this.player)
                .clickEvent(ClickEvent.callback(audience -> {
                    // Ray-traces at most 8 blocks from the player. If nothing or only air is hit,
                    // a message is sent and the menu stays closed.
                    final Block target = this.player.getTargetBlockExact(8);
                    if (target == null || target.getType().isAir()) {
                        Message.GUI_LOOK_NO_BLOCK.send(this.player);
                        return;
                    }
                    addBlock(BlockSources.fromWorld(target));
                    // The menu is reopened whether or not addBlock accepted the block.
                    open();
                }, options));
        final Component back = Message.GUI_BUTTON_BACK.component(this.player)
                .clickEvent(ClickEvent.callback(audience -> open(), options));
        Message.GUI_LOOK_AT_BLOCK.send(this.player, add, back);
    }

    // Region picking and content switching for this step.
    private StepEdits edits() {
        // Built new on each call, so it picks up the current mine, variant and step index.
        return new StepEdits(this.plugin, this.player, this.parent, this.mine, this.variant, this.stepIndex);
    }

    private void changeBlock(final String block) {
        if (!allowed("set", this.mine)) {
            return;
        }
        ask(Message.GUI_PROMPT_BLOCK, answer -> {
            final String changed = answer.trim();
            // An empty reply, or one equal to the current string, ends the prompt without any
            // edit.
            if (changed.isEmpty() || changed.equals(block)) {
                return;
            }
            if (!AdminPermission.allowsBlock(this.player, changed)) {
                Message.NO_NBT_PERMISSION.send(this.player);
                return;
            }
            try {
                BaseBlockParser.parse(changed);
            } catch (final InputParseException | IllegalArgumentException e) {
                Message.SET_INVALID_BLOCKSTATE.send(this.player, changed);
                return;
            }
            final int existing = blocks().map(b -> b.indexOf(changed)).orElse(-1);
            // Refuses when indexOf finds an entry for the new string whose block is not the one
            // being changed, so the edit would not produce a duplicate entry.
            if (existing >= 0 && !blocks().orElseThrow().entries().get(existing).block().equals(block)) {
                Message.GUI_BLOCK_EXISTS.send(this.player, changed);
                return;
            }
            editMineChecked(this.mine, "set",
                    "variant " + this.variant + " step " + (this.stepIndex + 1) + " " + block + " to " + changed,
                    d -> RuleScope.withStep(d, this.variant, this.stepIndex, s -> {
                        // The step is checked again inside the edit, because it may have changed
                        // since the prompt; a step that no longer holds blocks is returned
                        // unchanged.
                        if (!(s.content() instanceof final Step.Blocks b)) {
                            return s;
                        }
                        return s.withContent(b.withBlockChanged(block, changed));
                    }));
        }, block);
        // Sent after the prompt. Clicking the current block string puts it into the chat box so
        // the player can edit it instead of retyping it.
        Message.GUI_LINE_CURRENT.send(this.player,
                Component.text(block).clickEvent(ClickEvent.suggestCommand(block)));
    }

    private void setWeight(final String block, final double weight) {
        // Replaces the weight outright. Callers compute the new value, such as weight + 1 or a
        // typed number.
        editBlocks("set", block + " " + MineMenus.number(weight),
                b -> b.withWeight(block, weight));
    }

    // Commits a change to the block list inside this step.
    private void editBlocks(final String permission, final String what,
                            final UnaryOperator<Step.Blocks> change) {
        // Inside the edit, the variant, step index and block content are checked again against the
        // definition being edited; if any check fails, the definition is returned unchanged.
        // Otherwise the step, then the variant, is rebuilt around the changed block list.
        editMine(this.mine, permission,
                "variant " + this.variant + " step " + (this.stepIndex + 1) + " " + what, d -> {
            final Variant v = d.variants().get(this.variant);
            if (v == null || this.stepIndex >= v.steps().size()
                    || !(v.steps().get(this.stepIndex).content() instanceof final Step.Blocks b)) {
                return d;
            }
            return d.withVariant(this.variant, v.withStep(this.stepIndex,
                    v.steps().get(this.stepIndex).withContent(change.apply(b))));
        });
    }
}
