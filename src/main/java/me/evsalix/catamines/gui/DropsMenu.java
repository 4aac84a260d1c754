/*
 * A paged editor screen for the drops of one block within one step of one mine variant, showing
 * one icon per drop stack and a bottom bar for the block's weight, vanilla-drops toggle, match
 * mode, hardness, hits and roll mode. Every read goes through entry(), which looks the block up
 * again in the mine registry, so each redraw and click sees the current definition instead of a
 * cached copy. Every change is handed to editMine as a command-style text plus a function that
 * rebuilds the mine definition; editEntry, editDrops and editItem wrap that pattern at three
 * levels of nesting.
 */
package me.evsalix.catamines.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.items.ItemLibrary;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.BlockEntry;
import me.evsalix.catamines.model.Drops;
import me.evsalix.catamines.model.RollMode;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.model.Variant;
import me.evsalix.catamines.runtime.Mine;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

/**
 * "What it drops" for one block slot: the drop stacks with their odds and effects, plus the
 * block's weight, vanilla-drops toggle, match mode, hardness, hits and drop roll mode.
 * Left-click edits a drop's chance, right-click its amount; F opens its roll list. Clicking an
 * own item adds it as a drop.
 */
public final class DropsMenu extends PagedMenu<Integer> {

    /** {@code <min>} or {@code <min>-<max>}. */
    private static final Pattern AMOUNT = Pattern.compile("(\\d{1,4})(?:\\s*-\\s*(\\d{1,4}))?");

    private final String mine;
    private final String variant;
    /**
     * Zero-based; every edit text adds one, so index 0 is written as "step 1".
     */
    private final int stepIndex;
    /** The block type the screen is about. */
    private final String block;

    public DropsMenu(CataMines plugin, Player player, Menu parent, String mine, String variant, int stepIndex, String block) {
        super(plugin, player, parent);
        this.mine = mine;
        this.variant = variant;
        this.stepIndex = stepIndex;
        this.block = block;
    }

    @Override protected Component title() {
        // Ids longer than 24 characters are cut to 21 plus "...", so a 30-character id shows as 24
        // characters.
        return Message.GUI_TITLE_DROPS.component(player,
                block.length() > 24 ? block.substring(0, 21) + "..." : block);
    }

    /** The entry this screen is about, or empty when it was removed behind our back. */
    private Optional<BlockEntry> entry() {
        // Each missing link (mine, variant, step beyond the list, step that is not block content,
        // block not in the step) yields empty instead of throwing.
        return plugin.getMineRegistry().get(mine).map(Mine::definition)
                .map(d -> d.variants().get(variant))
                .filter(v -> stepIndex < v.steps().size())
                .map(v -> v.steps().get(stepIndex).content())
                .filter(Step.Blocks.class::isInstance).map(Step.Blocks.class::cast)
                .filter(b -> b.indexOf(block) >= 0)
                .map(b -> b.entries().get(b.indexOf(block)));
    }

    private Drops drops() {
        // Falling back to no drops lets entries() and icon() render an empty page when the entry
        // is gone.
        return entry().map(BlockEntry::drops).orElse(Drops.NONE);
    }

    /**
     * Four rows of nine drop icons per page; the filler row sits directly above the control bar.
     */
    @Override protected int perPage() { return 4 * 9; }
    @Override protected int fillerStart() { return bar() - 9; }

    /** The indexes of the drop stacks. */
    @Override protected List<Integer> entries() {
        // Drops are addressed by position, so removing one shifts the index of every later drop.
        return IntStream.range(0, drops().items().size()).boxed().toList();
    }

    @Override protected void draw() {
        // The parent is reopened on the next tick and this draw stops before rendering anything,
        // since nothing below can work without the entry.
        if (entry().isEmpty()) { Bukkit.getScheduler().runTask(plugin, () -> parent.open()); return; }
        super.draw();
        Drops drops = drops();
        // The sum of all block weights in the step, used to show this block's weight as a share;
        // 0.0 when the mine or step cannot be resolved.
        double total = plugin.getMineRegistry().get(mine).map(Mine::definition)
                .map(d -> RuleScope.step(d, variant, stepIndex))
                .map(s -> s.content() instanceof Step.Blocks b ? b.totalWeight() : 0.0).orElse(0.0);
        // The entry was present at the top of draw, so these orElseThrow calls rely on it not
        // disappearing during the same draw. The typed weight, bounded to at least 1, is both
        // formatted into the edit text and applied through withWeight.
        double weight = entry().orElseThrow().weight();
        set(bar() - 8, MineMenus.oddsButton(player, Message.GUI_ODDS_WHAT_BLOCK,
                        MineMenus.Odds.WEIGHT, weight, total),
                t -> MineMenus.oddsButtonClick(this, player, mine, MineMenus.Odds.WEIGHT, weight, t, 1,
                        Double.MAX_VALUE,
                        typed -> editMine(mine, "set", "variant " + variant + " step " + (stepIndex + 1)
                                        + " " + block + " " + MineMenus.number(typed),
                                d -> RuleScope.withEntry(d, variant, stepIndex, block, e -> e.withWeight(typed)))));
        // The edit flips whatever replace value the definition holds when it is applied, not the
        // value drawn here.
        boolean replace = drops.replace();
        set(bar() + 6, Icons.item(replace ? Material.LEVER : Material.REDSTONE_TORCH, Icons.DROPS_VANILLA, player,
                        (replace ? Message.GUI_DROPS_REPLACED : Message.GUI_DROPS_KEPT).component(player)),
                t -> editDrops("set", "vanilla drops", d -> d.withReplace(!d.replace())));

        BlockEntry.MatchBy matchBy = entry().orElseThrow().matchBy();
        set(bar() - 6, Icons.item(Material.SPYGLASS, Icons.DROPS_MATCH_BY, player, matchBy.name().toLowerCase(Locale.ROOT),
                        (switch (matchBy) {
                            case TYPE   -> Message.GUI_MATCH_TYPE;
                            case STATES -> Message.GUI_MATCH_STATES;
                            case NBT    -> Message.GUI_MATCH_NBT;
                        }).component(player)),
                t -> {
                    BlockEntry.MatchBy[] modes = BlockEntry.MatchBy.values();
                    int step = t.isRightClick() ? modes.length - 1 : 1;
                    // Left-click adds 1 and right-click adds length minus 1, which steps back one
                    // modulo the length; with the three modes, TYPE goes to STATES on left-click
                    // and to NBT on right-click.
                    BlockEntry.MatchBy next = modes[(matchBy.ordinal() + step) % modes.length];
                    editMine(mine, "set", "variant " + variant + " step " + (stepIndex + 1)
                                    + " " + block + " match-by " + next.name().toLowerCase(Locale.ROOT),
                            d -> RuleScope.withEntry(d, variant, stepIndex, block, e -> e.withMatchBy(next)));
                });
        BlockEntry current = entry().orElseThrow();
        set(bar() - 4, Icons.item(Material.IRON_PICKAXE, Icons.DROPS_HARDNESS, player,
                        MineMenus.number(current.hardness())), t -> {
            // Right-click resets hardness to 1; left-click prompts for a value between 0.01 and
            // 1000.
            if (t.isRightClick()) editEntry("hardness 1", e -> e.withHardness(1));
            else if (allowed("set", mine)) ask(Message.GUI_PROMPT_HARDNESS, answer -> {
                Double n = MineMenus.parsePositive(answer);
                if (n == null || n < 0.01 || n > 1000) { Message.GUI_INVALID_NUMBER.send(player, answer); return; }
                editEntry("hardness " + MineMenus.number(n), e -> e.withHardness(n));
            });
        });
        set(bar() - 2, Icons.item(Material.MACE, Icons.DROPS_HITS, player,
                        String.valueOf(current.hits())), t -> {
            if (t.isRightClick()) editEntry("hits 1", e -> e.withHits(1));
            else if (allowed("set", mine)) ask(Message.GUI_PROMPT_HITS, answer -> {
                Double n = MineMenus.parsePositive(answer);
                // Only whole numbers up to 10,000 pass: 2.5 is rejected, while 3.0 is stored as 3.
                if (n == null || n != Math.floor(n) || n > 10_000) {
                    Message.GUI_INVALID_NUMBER.send(player, answer); return;
                }
                editEntry("hits " + n.intValue(), e -> e.withHits(n.intValue()));
            });
        });
        RollMode roll = drops.roll();
        set(bar() + 7, Icons.item(Material.COMPARATOR, Icons.DROPS_ROLL, player, roll.toString(),
                MineMenus.rollDescription(roll, MineMenus.Group.DROPS, player)), t -> {
            // The item count is passed so the next roll mode can depend on how many drops exist;
            // nothing is written when the mode is unchanged.
            RollMode next = MineMenus.nextRoll(roll, t, MineMenus.Group.DROPS, drops.items().size());
            if (!next.equals(roll)) editDrops("set", "roll " + next, d -> d.withRoll(next));
        });
        set(bar() + 8, Icons.item(Material.BOOK, Icons.DROPS_HELP, player), null); // explanation only
    }

    @Override protected ItemStack icon(Integer index) {
        Drops.Item drop = drops().items().get(index);
        ItemStack item;
        // Item ids the library cannot build show as a barrier instead of breaking the page.
        try { item = plugin.getItemLibrary().create(drop.item()); }
        catch (IllegalArgumentException e) { item = new ItemStack(Material.BARRIER); }
        // A fixed amount shows as "3", a range as "2-5".
        String amount = drop.min() == drop.max() ? String.valueOf(drop.min())
                : drop.min() + "-" + drop.max();
        Component conditions = drop.conditions().isEmpty()
                ? Message.GUI_DROP_NO_CONDITIONS.component(player)
                : Component.text(String.join(", ", drop.conditions()));
        Drops drops = drops();
        // The odds text relates this drop's chance to the summed chances of all drops, interpreted
        // according to the roll mode.
        double total = drops.items().stream().mapToDouble(Drops.Item::chance).sum();
        Component odds = MineMenus.Odds.of(drops.roll(), MineMenus.Group.DROPS).text(drop.chance(), total, player);
        ItemStack icon = Icons.item(item, Icons.DROP, player, name(item, drop), amount,
                odds, (drop.fortune() ? Message.GUI_ON : Message.GUI_OFF).component(player),
                conditions, MineMenus.ruleCount(drop.triggers()));
        // The stack size mirrors the maximum amount, clamped to the item's stack limit: a maximum
        // of 100 on a 64-stack item shows 64, and a maximum of 0 shows 1.
        icon.setAmount(Math.clamp(drop.max(), 1, icon.getMaxStackSize()));
        return icon;
    }

    private Component name(ItemStack item, Drops.Item drop) {
        ItemMeta meta = item.getItemMeta();
        Component name = meta != null && meta.hasDisplayName() ? meta.displayName()
                : Component.translatable(item);
        // Ids starting with "@" are library references, so the id is appended to tell the stored
        // item apart from a plain one.
        return drop.item().startsWith("@") ? name.append(Component.text(" (" + drop.item() + ")")) : name;
    }

    @Override @Nullable protected Click click(Integer index) {
        return type -> {
            // The index is checked again because the drop list may have shrunk between drawing and
            // clicking.
            Drops.Item drop = index < drops().items().size() ? drops().items().get(index) : null;
            if (drop == null) return;
            switch (type) {
                case RIGHT -> {
                    if (allowed("set", mine)) ask(Message.GUI_PROMPT_AMOUNT, answer -> {
                        Matcher m = AMOUNT.matcher(answer.trim());
                        // "3" gives min and max 3, "2-5" gives 2 and 5, and text that does not
                        // match leaves min at 0 so it is rejected below, as are "0" and "5-2".
                        int min = m.matches() ? Integer.parseInt(m.group(1)) : 0;
                        int max = m.matches() && m.group(2) != null ? Integer.parseInt(m.group(2)) : min;
                        if (min < 1 || max < min) { Message.GUI_INVALID_AMOUNT.send(player, answer); return; }
                        // The new amount is applied to the drop captured at click time and written
                        // back at the same index.
                        editItem(index, "amount " + answer, drop.withAmount(min, max));
                    });
                }
                // Chances are prompted with 100 as the limit and written back onto the drop
                // captured at click time.
                case LEFT -> MineMenus.askOdds(this, mine, MineMenus.Odds.of(drops().roll(), MineMenus.Group.DROPS),
                        100,
                        chance -> editItem(index, "chance " + MineMenus.number(chance), drop.withChance(chance)));
                case SHIFT_LEFT -> editItem(index, "fortune", drop.withFortune(!drop.fortune()));
                case SHIFT_RIGHT -> conditions(index, drop);
                case SWAP_OFFHAND -> // F opens this drop's roll list.
                        new RuleListMenu(plugin, player, this, mine, RuleScope.drop(variant, stepIndex, block, index),
                                "drop", Component.text(drop.item())).open();
                // The Q key, with or without Ctrl, removes the drop, which needs the unset
                // permission rather than set.
                case DROP, CONTROL_DROP -> editDrops("unset", "remove " + drop.item(),
                        d -> d.without(index));
            }
        };
    }

    /**
     * Returning false leaves the click unhandled when the player lacks permission or no id could
     * be produced. A new drop gets the stack's amount (at least 1) as both min and max, chance
     * 100, fortune off and no conditions.
     */
    @Override protected boolean ownItemClicked(ItemStack item, ClickType type) {
        if (!allowed("set", mine)) return false;
        String id = itemId(item);
        if (id == null) return false;
        int amount = Math.max(1, item.getAmount());
        editDrops("set", "add " + id, d -> d.withAdded(new Drops.Item(id, amount, amount, 100, false, List.of())));
        return true;
    }

    /** The id a material carries, or a freshly saved library item when it carries more than the material. */
    @Nullable private String itemId(ItemStack item) {
        ItemStack plain = new ItemStack(item.getType());
        ItemStack one = item.clone();
        one.setAmount(1);
        // Comparing a single copy with a bare stack of the same type ignores the amount; any extra
        // meta makes them differ and forces a library save.
        if (one.isSimilar(plain)) return item.getType().getKey().asMinimalString();
        ItemLibrary library = plugin.getItemLibrary();
        // For a mine named "My Mine" the base is "my_mine-drop-", and the loop picks the first
        // unused number, such as "my_mine-drop-3".
        String base = mine.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_") + "-drop-";
        int n = 1;
        while (library.get(base + n) != null) n++;
        try { library.save(base + n, one); }
        catch (IOException e) {
            // On a failed save the error is logged, the player is told, and null makes
            // ownItemClicked add nothing.
            plugin.getLogger().log(Level.SEVERE, "Could not save library item " + base + n, e);
            Message.COMMAND_ERROR.send(player, base + n); return null;
        }
        Message.GUI_DROP_SAVED.send(player, base + n);
        // The "@" prefix marks a library reference, the same form that name() recognises.
        return "@" + base + n;
    }

    /** Opens the editor for the conditions gating this drop. */
    private void conditions(int index, Drops.Item drop) {
        LinesMenu.Kind kind = new LinesMenu.Kind(Message.GUI_TITLE_DROP_CONDITIONS.component(player, drop.item()),
                Icons.CONDITION_ADD, Message.GUI_PROMPT_CONDITION, 0, null, "set");
        // The getter returns null when the entry or this drop index is gone, and the setter leaves
        // the entry unchanged in that case, so edits never land on a shifted or missing drop.
        new LinesMenu(plugin, player, this, mine, kind,
                "variant " + variant + " step " + (stepIndex + 1) + " " + block + " drop " + (index + 1) + " if",
                d -> {
                    BlockEntry be = RuleScope.entry(d, variant, stepIndex, block);
                    return be != null && index < be.drops().items().size()
                            ? be.drops().items().get(index).conditions() : null;
                },
                (d, lines) -> RuleScope.withEntry(d, variant, stepIndex, block,
                        e -> index >= e.drops().items().size() ? e
                                : e.withDrops(e.drops().withItem(index,
                                e.drops().items().get(index).withConditions(lines))))).open();
    }

    // --- editing -------------------------------------------------------------------------------

    /** Edits this block's entry. */
    private void editEntry(String what, UnaryOperator<BlockEntry> change) {
        // The text names the block's path with a one-based step, followed by the property being
        // changed.
        editMine(mine, "set", "variant " + variant + " step " + (stepIndex + 1)
                + " " + block + " " + what, d -> RuleScope.withEntry(d, variant, stepIndex, block, change));
    }

    private void editDrops(String permission, String what, UnaryOperator<Drops> change) {
        editMine(mine, permission, "variant " + variant + " step " + (stepIndex + 1)
                        + " " + block + " drops " + what,
                d -> {
                    // Each lookup that fails returns the definition unchanged, so an edit on a
                    // vanished block writes nothing.
                    Variant v = d.variants().get(variant);
                    if (v == null || stepIndex >= v.steps().size()) return d;
                    Step.Content content = v.steps().get(stepIndex).content();
                    if (!(content instanceof Step.Blocks blocks)) return d;
                    int index = blocks.indexOf(block);
                    if (index < 0) return d;
                    // The entry list is copied, changed at the block's position and wrapped in a
                    // new Blocks content, and then the step and variant are rebuilt around it.
                    List<BlockEntry> entries = new ArrayList<>(blocks.entries());
                    entries.set(index, entries.get(index).withDrops(change.apply(entries.get(index).drops())));
                    return d.withVariant(variant, v.withStep(stepIndex,
                            v.steps().get(stepIndex).withContent(new Step.Blocks(entries))));
                });
    }

    private void editItem(int index, String what, Drops.Item item) {
        // An index beyond the current list leaves the drops untouched instead of throwing.
        editDrops("set", what, d -> index < d.items().size() ? d.withItem(index, item) : d);
    }
}
