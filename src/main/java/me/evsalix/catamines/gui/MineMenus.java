/*
 * Static helpers shared by the mine menus. Icon selection runs from a mine to its heaviest variant
 * that has an icon, then that variant's last step with an icon, then that step's lightest block.
 * The Material methods decide whether an icon exists, and the ItemStack methods build it, so the
 * two must stay in agreement. Block strings map to materials, and player heads are resolved
 * through a shared static cache. Roll modes cycle per Group, and Odds turns a roll mode into how a
 * numeric field is shown and edited. Edited values are written back through the caller's
 * DoubleConsumer.
 */
package me.evsalix.catamines.gui;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.function.DoubleConsumer;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.lang.Lang;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.BlockEntry;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.RollMode;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.model.Triggers;
import me.evsalix.catamines.model.Variant;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.worldedit.BaseBlockParser;
import me.evsalix.catamines.worldedit.Snbt;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.enginehub.linbus.tree.LinCompoundTag;
import org.enginehub.linbus.tree.LinTag;
import org.jetbrains.annotations.Nullable;

/** Shared helpers of the mine menus. */
final class MineMenus {

    /**
     * Only static members; not meant to be created.
     */
    private MineMenus() {}

    /** The icon of a mine or variant without any composition of its own. */
    static final Material EMPTY = Material.BOOK;

    /** The icon of a mine: the configured one, else the heaviest variant's. */
    static ItemStack icon(MineDefinition mine) {
        // A configured icon wins when it resolves to a real, non-air item.
        ItemStack own = own(mine.icon());
        if (own != null) return own;

        // A variant qualifies if it has a configured icon or a step icon other than EMPTY, and the
        // heaviest qualifying variant supplies the icon. Example: weights 5 and 2, where the
        // weight-5 variant has only empty steps and no icon, gives the weight-2 one. If no variant
        // qualifies, the result is a book.
        return mine.variants().values().stream()
                .filter(variant -> variant.icon() != null || icon(variant) != EMPTY)
                .max(Comparator.comparingDouble(Variant::weight))
                .map(MineMenus::iconItem).orElse(new ItemStack(EMPTY));
    }

    /** The icon of a variant: the configured one, else that of its last step with an icon. */
    static ItemStack iconItem(Variant variant) {
        ItemStack own = own(variant.icon());
        if (own != null) return own;

        // Steps are scanned from last to first, using the Material check to find the step and then
        // building its item.
        for (int i = variant.steps().size() - 1; i >= 0; i--) {
            if (icon(variant.steps().get(i)) != EMPTY) {
                return iconItem(variant.steps().get(i));
            }
        }
        return new ItemStack(EMPTY);
    }

    /** The icon of a step: its lightest block, else the step's own type. */
    static ItemStack iconItem(Step step) {
        if (step.content() instanceof Step.Blocks blocks) {
            // Blocks that only fall back to stone are skipped unless they really are stone, so
            // unreadable blocks never become the icon. Among the rest the lightest entry wins.
            // Example: diamond_ore at weight 1 and stone at weight 9 gives diamond_ore. If all
            // entries are skipped, the result comes from icon(step).
            return blocks.entries().stream()
                    .filter(entry -> material(entry.block()) != Material.STONE
                            || isStone(entry.block()))
                    .min(Comparator.comparingDouble(BlockEntry::weight))
                    .map(entry -> item(entry.block()))
                    .orElseGet(() -> new ItemStack(icon(step)));
        }
        return new ItemStack(icon(step));
    }

    // caches the player heads resolved so far, keyed by block string
    private static final Map<String, ItemStack> HEADS = new HashMap<>();

    /**
     * The item a block is shown as: the block's own item, or for a player
     * head a head item carrying the block's profile.
     */
    static ItemStack item(String block) {
        Material material = material(block);
        if (material != Material.PLAYER_HEAD) {
            return new ItemStack(material);
        }
        // bounded: block strings are user input and resolving a head is costly
        if (HEADS.size() > 256) HEADS.clear();
        // Cloned so a caller changing its item cannot alter the cached copy.
        return HEADS.computeIfAbsent(block, MineMenus::head).clone();
    }

    private static ItemStack head(String block) {
        // copies the block's profile NBT onto a head item through the item factory
        try {
            // Parses the block, reads the "profile" tag from its NBT, and writes it back as SNBT
            // into a player_head item component string.
            LinCompoundTag nbt = BaseBlockParser.parse(block).getNbt();
            LinTag<?> profile = nbt == null ? null : nbt.value().get("profile");
            // Without a profile tag it falls through to a plain head; any exception during parsing
            // or creation does the same.
            if (profile != null) {
                return Bukkit.getItemFactory().createItemStack(
                        "player_head[profile=" + Snbt.write(profile) + "]");
            }
        } catch (Exception ignored) {
            // an unreadable profile stays a plain head
        }
        return new ItemStack(Material.PLAYER_HEAD);
    }

    /** The configured icon as an item, null when none is set or it is invalid or air. */
    private static @Nullable ItemStack own(@Nullable String icon) {
        if (icon == null) return null;

        try {
            // An icon string the item library rejects with IllegalArgumentException, or one that
            // yields air, counts as no icon.
            ItemStack item = CataMines.getInstance().getItemLibrary().create(icon);
            return item.getType().isAir() ? null : item;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The icon of a variant: that of its last step with an icon. */
    static Material icon(Variant variant) {
        for (int i = variant.steps().size() - 1; i >= 0; i--) {
            Material material = icon(variant.steps().get(i));
            if (material != EMPTY) return material;
        }
        return EMPTY;
    }

    /** The icon of a step: its lightest block, else the step's own type. */
    static Material icon(Step step) {
        // The Material counterpart of iconItem(Step), with the same filter and ordering. An empty
        // block list gives EMPTY, and a non-empty list whose entries are all skipped gives STONE.
        return switch (step.content()) {
            case Step.Blocks blocks -> blocks.entries().stream()
                    .filter(entry -> material(entry.block()) != Material.STONE
                            || isStone(entry.block()))
                    .min(Comparator.comparingDouble(BlockEntry::weight))
                    .map(entry -> material(entry.block()))
                    .orElse(blocks.entries().isEmpty() ? EMPTY : Material.STONE);
            case Step.Pattern ignored -> Material.PAPER;
            case Step.Schematic ignored -> Material.STRUCTURE_BLOCK;
        };
    }

    private static boolean isStone(String block) {
        // Compares only the id before the first '[', '{' or '|', lowercased and without the
        // minecraft namespace. Example: "Minecraft:stone[x]" counts as stone.
        return block.split("[\\[{|]", 2)[0].trim().toLowerCase(Locale.ROOT)
                .replace("minecraft:", "").equals("stone");
    }

    /** The item a block is built of, never one that can not be an icon. */
    static Material material(String block) {
        // Same id cut as isStone, but the namespace is kept for matchMaterial.
        String id = block.split("[\\[{|]", 2)[0].trim().toLowerCase(Locale.ROOT);
        Material material = Material.matchMaterial(id);
        // A block without an item form is replaced by its placement material. Anything still
        // unknown, not an item, or air becomes STONE.
        if (material != null && material.isBlock() && !material.isItem() && !material.isAir()) {
            material = material.createBlockData().getPlacementMaterial();
        }
        return material != null && material.isItem() && !material.isAir()
                ? material : Material.STONE;
    }

    // ---- formatting ----

    static Component displayName(Mine mine, Player viewer) {
        return Lang.get().parseName(mine.definition().displayName(), viewer);
    }

    static String nextReset(CataMines plugin, Mine mine) {
        // Shows "..." while a reset is in progress and "-" when the scheduler gives no time until
        // the next reset.
        if (mine.isResetting()) return "...";

        OptionalLong seconds = plugin.getResetScheduler()
                .secondsUntilReset(mine, System.currentTimeMillis());
        return seconds.isEmpty() ? "-" : Lang.get().time(seconds.getAsLong(), "clock", null);
    }

    /**
     * A positive number as typed into a menu, null otherwise.
     */
    static @Nullable Double parsePositive(String input) {
        try {
            // Accepts a percent sign and a decimal comma, e.g. "12,5%" gives 12.5. Zero,
            // negatives, NaN and infinity give null.
            double value = Double.parseDouble(input.replace("%", "").replace(',', '.').trim());
            return value > 0.0 && Double.isFinite(value) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The roll modes a group can offer; each kind at most once. */
    enum Group {
        /**
         * List order is the order a left click steps through.
         */
        VARIANTS(List.of(RollMode.Kind.WEIGHTED, RollMode.Kind.EACH,
                RollMode.Kind.ALL, RollMode.Kind.CYCLE)),
        STEPS(List.of(RollMode.Kind.ALL, RollMode.Kind.WEIGHTED, RollMode.Kind.CYCLE)),
        DROPS(List.of(RollMode.Kind.EACH, RollMode.Kind.WEIGHTED));

        final List<RollMode.Kind> kinds;

        Group(List<RollMode.Kind> kinds) {
            this.kinds = kinds;
        }
    }

    /**
     * For steps, EACH reads the same as ALL. For drops, every kind other than WEIGHTED reads as
     * EACH.
     */
    static Component rollDescription(RollMode mode, Group group, Player viewer) {
        return switch (group) {
            case VARIANTS -> switch (mode.kind()) {
                case WEIGHTED -> Message.GUI_ROLL_VARIANTS_WEIGHTED
                        .component(viewer, mode.count());
                case EACH -> Message.GUI_ROLL_VARIANTS_EACH.component(viewer);
                case ALL -> Message.GUI_ROLL_VARIANTS_ALL.component(viewer);
                case CYCLE -> Message.GUI_ROLL_VARIANTS_CYCLE.component(viewer);
            };
            case STEPS -> switch (mode.kind()) {
                case WEIGHTED -> Message.GUI_ROLL_STEPS_WEIGHTED.component(viewer, mode.count());
                case EACH, ALL -> Message.GUI_ROLL_STEPS_ALL.component(viewer);
                case CYCLE -> Message.GUI_ROLL_STEPS_CYCLE.component(viewer);
            };
            case DROPS -> mode.kind() == RollMode.Kind.WEIGHTED
                    ? Message.GUI_ROLL_DROPS_WEIGHTED.component(viewer, mode.count())
                    : Message.GUI_ROLL_DROPS_EACH.component(viewer);
        };
    }

    /**
     * The roll mode after a click: left and right cycle through the group's
     * kinds, the shift clicks change the count of a weighted roll.
     */
    static RollMode nextRoll(RollMode mode, ClickType type, Group group, int entries) {
        // A kind the group does not offer is treated as the group's first kind.
        RollMode.Kind kind = group.kinds.contains(mode.kind())
                ? mode.kind() : group.kinds.getFirst();

        return switch (type) {
            case LEFT, RIGHT -> {
                // A left click moves forward and a right click backward, wrapping with floorMod,
                // and the count resets to 1. Example: VARIANTS at WEIGHTED (index 0) with a right
                // click gives floorMod(-1, 4) = 3, which is CYCLE.
                int index = group.kinds.indexOf(kind) + (type == ClickType.LEFT ? 1 : -1);
                yield new RollMode(group.kinds.get(Math.floorMod(index, group.kinds.size())), 1);
            }
            // Shift clicks only change the count of a weighted roll, clamped to 1 up to the entry
            // count, with at least 1. Example: 3 entries at count 3 plus a shift-left stays 3.
            case SHIFT_LEFT, SHIFT_RIGHT ->
                    kind != RollMode.Kind.WEIGHTED
                            ? mode
                            : new RollMode(kind, Math.clamp(mode.count()
                            + (type == ClickType.SHIFT_LEFT ? 1 : -1), 1, Math.max(1, entries)));
            default -> mode;
        };
    }

    // ---- odds ----

    /** What the modes make of a numeric field in the menus lore. */
    enum Odds {
        WEIGHT, CHANCE, ALWAYS, IN_TURN;

        /** The odds the roll mode gives its entries. */
        static Odds of(RollMode mode, Group group) {
            // ALL means every entry for variants. For steps and drops it reads the field as a
            // chance.
            return switch (mode.kind()) {
                case WEIGHTED -> WEIGHT;
                case EACH -> CHANCE;
                case ALL -> group == Group.VARIANTS ? ALWAYS : CHANCE;
                case CYCLE -> IN_TURN;
            };
        }

        /** Whether the field is used at all. */
        boolean used() {
            // Only weights and chances have a value to edit; ALWAYS and IN_TURN ignore the field.
            return this == WEIGHT || this == CHANCE;
        }

        /** The lore line of the button. */
        Component text(double value, double total, Player viewer) {
            return switch (this) {
                // Shows the weight and its share of the total, rounded to one decimal. Example: 1
                // of 3 gives 333.3 per mille, which rounds to 333 and shows as 33.3. A total of
                // zero or less shows 0.
                case WEIGHT -> Message.GUI_ODDS_WEIGHT.component(viewer, number(value),
                        number(total <= 0.0 ? 0.0 : Math.round(value / total * 1000.0) / 10.0));
                // The display caps a chance at 100 even if the stored value is higher.
                case CHANCE -> Message.GUI_ODDS_CHANCE.component(viewer,
                        number(Math.min(value, 100.0)));
                case ALWAYS -> Message.GUI_ODDS_ALWAYS.component(viewer);
                case IN_TURN -> Message.GUI_ODDS_IN_TURN.component(viewer);
            };
        }
    }

    /**
     * The shared click handling of the odds fields, true when the click was
     * handled here.
     */
    static boolean editOdds(Menu menu, Player player, String mine, Odds odds,
                            double value, ClickType type, double step, double max,
                            DoubleConsumer set) {
        // Only shift clicks and number keys are handled here; other clicks return false so the
        // caller can use them.
        if (type != ClickType.SHIFT_LEFT && type != ClickType.SHIFT_RIGHT
                && type != ClickType.NUMBER_KEY) return false;

        if (!odds.used()) {
            Message.GUI_ODDS_UNUSED.send(player);
            return true;
        }
        if (type == ClickType.NUMBER_KEY) {
            askOdds(menu, mine, odds, max, set);
            return true;
        }

        // A shift-left adds one step and a shift-right subtracts one, capped at max, and at 100
        // for chances. Results at or below zero, or unchanged ones, are not applied. Example:
        // value 1 with step 1 and a shift-right gives 0, which is ignored.
        double changed = value + (type == ClickType.SHIFT_LEFT ? step : -step);
        changed = Math.min(changed, odds == Odds.CHANCE ? Math.min(max, 100.0) : max);
        if (changed > 0.0 && changed != value) set.accept(changed);
        return true;
    }

    /** Asks for a weight or percent value and applies it when it is within the maximum. */
    static void askOdds(Menu menu, String mine, Odds odds, double max,
                        DoubleConsumer set) {
        // Nothing is asked unless the player may use the set command on this mine.
        if (!menu.allowed("set", mine)) return;

        menu.ask(odds == Odds.WEIGHT
                        ? Message.GUI_PROMPT_WEIGHT : Message.GUI_PROMPT_PERCENT, answer -> {
            Double typed = parsePositive(answer);
            // A value over the cap is rejected with a message, not clamped.
            if (typed == null || typed > (odds == Odds.CHANCE ? Math.min(max, 100.0) : max)) {
                Message.GUI_INVALID_NUMBER.send(menu.player, answer);
            } else {
                set.accept(typed);
            }
        });
    }

    /** The button of a numeric field and its shift-click controls. */
    static ItemStack oddsButton(Player viewer, Message what, Odds odds,
                                double value, double total) {
        Component text = odds.text(value, total, viewer);

        // Fields a roll mode ignores get the fixed variant without an explanation line.
        if (!odds.used()) {
            return Icons.item(Material.ANVIL, Icons.ODDS_FIXED, viewer,
                    what.component(viewer), text);
        }
        return Icons.item(Material.ANVIL, Icons.ODDS_EDIT, viewer, what.component(viewer), text,
                (odds == Odds.WEIGHT ? Message.GUI_ODDS_EXPLAIN_WEIGHT
                        : Message.GUI_ODDS_EXPLAIN_CHANCE).component(viewer));
    }

    /** Opens the odds prompt on a click and edits by shift clicks. */
    static void oddsButtonClick(Menu menu, Player player, String mine, Odds odds,
                                double value, ClickType type, double step, double max,
                                DoubleConsumer set) {
        // A left click prompts for a value. Every other click goes to editOdds, whose result is
        // not needed here.
        if (type == ClickType.LEFT) {
            if (odds.used()) askOdds(menu, mine, odds, max, set);
            else Message.GUI_ODDS_UNUSED.send(player);
        } else {
            editOdds(menu, player, mine, odds, value, type, step, max, set);
        }
    }

    /** How many reactions a container holds. */
    static int ruleCount(Triggers triggers) {
        // Counts rules across all keys of the triggers map.
        return triggers.rules().values().stream().mapToInt(List::size).sum();
    }

    static String number(double value) {
        // Whole numbers print without a decimal part, e.g. 3.0 gives "3". Others lose their
        // trailing zeros, e.g. 2.50 gives "2.5".
        return value == Math.rint(value) ? String.valueOf((long) value)
                : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
