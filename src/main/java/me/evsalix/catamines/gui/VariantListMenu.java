/*
 * Pages through the variant names of one mine and lets the player add, rename, reweight, clear or
 * delete variants, or open one for editing. The mine definition is fetched again from the registry
 * on every draw, icon and click, so each action works on the latest stored definition rather than
 * a copy kept by the menu. Every change goes through editMine with a function from the old
 * definition to the new one. Those functions return the definition unchanged when the variant has
 * disappeared in the meantime. A successful rename also moves the mine's runtime state to the new
 * name and saves it.
 */
package me.evsalix.catamines.gui;

import java.util.List;
import java.util.Optional;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.RollMode;
import me.evsalix.catamines.model.Triggers;
import me.evsalix.catamines.model.Variant;
import me.evsalix.catamines.model.yaml.MineReader;
import me.evsalix.catamines.runtime.Mine;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * The variants of a mine, each with its weight and step count.
 */
public final class VariantListMenu extends PagedMenu<String> {

    /**
     * Name of the mine; only the name is kept, and the registry lookup is repeated each time it is
     * needed.
     */
    private final String mine;

    public VariantListMenu(CataMines plugin, Player player, Menu parent, String mine) {
        super(plugin, player, parent);
        this.mine = mine;
    }

    @Override
    protected Component title() {
        return Message.GUI_TITLE_VARIANTS.component(player, mine);
    }

    private Optional<MineDefinition> definition() {
        return plugin.getMineRegistry().get(mine).map(Mine::definition);
    }

    @Override
    protected List<String> entries() {
        // Entries follow the iteration order of the variants map; if the mine is gone the list is
        // empty.
        return definition().map(d -> List.copyOf(d.variants().keySet())).orElse(List.of());
    }

    @Override
    protected void draw() {
        if (definition().isEmpty()) {
            // When the mine no longer exists, nothing is drawn and the mine list is opened on the
            // next scheduler tick instead.
            Bukkit.getScheduler().runTask(plugin, () -> new MineListMenu(plugin, player).open());
            return;
        }
        super.draw();
        MineDefinition definition = definition().orElseThrow();

        RollMode roll = definition.variantsRoll();
        set(bar() + 7, Icons.item(Material.COMPARATOR, Icons.VARIANTS_ROLL, player, roll.toString(),
                        MineMenus.rollDescription(roll, MineMenus.Group.VARIANTS, player)),
                type -> {
                    // The variant count goes into nextRoll, so which mode comes next can depend on
                    // how many variants there are.
                    RollMode next = MineMenus.nextRoll(roll, type, MineMenus.Group.VARIANTS,
                            definition.variants().size());
                    // Nothing is written when the click leaves the mode as it was.
                    if (!next.equals(roll)) editMine(mine, "set", "variants-roll " + next,
                            d -> d.withVariantsRoll(next));
                });

        set(bar() + 8, Icons.item(Material.EMERALD, Icons.VARIANT_ADD, player), type -> {
            // Permission is checked before prompting; the typed name is handled by addVariant.
            if (allowed("set", mine)) askThen(Message.GUI_PROMPT_VARIANT_NAME, this::addVariant);
        });
    }

    @Override
    protected ItemStack icon(String name) {
        MineDefinition definition = definition().orElseThrow();
        Variant variant = definition.variants().get(name);
        // Sum of all variant weights, used with this variant's own weight for the odds text; for
        // weights 1 and 3 the text for the first is built from 1 and a total of 4.
        double total = definition.variants().values().stream().mapToDouble(Variant::weight).sum();
        MineMenus.Odds odds = MineMenus.Odds.of(definition.variantsRoll(), MineMenus.Group.VARIANTS);
        return Icons.item(MineMenus.iconItem(variant), Icons.VARIANT, player, name,
                odds.text(variant.weight(), total, player), variant.steps().size());
    }

    @Override
    protected @Nullable Click click(String name) {
        return type -> {
            // The variant is looked up again when clicked, so a click on a variant removed since
            // the page was drawn does nothing.
            Variant current = definition().map(d -> d.variants().get(name)).orElse(null);
            if (current == null) return;
            MineMenus.Odds odds = MineMenus.Odds.of(definition().orElseThrow().variantsRoll(),
                    MineMenus.Group.VARIANTS);
            // A true result ends the click here; weight edits are kept between 1.0 and
            // Double.MAX_VALUE.
            if (MineMenus.editOdds(this, player, mine, odds, current.weight(), type, 1.0, Double.MAX_VALUE,
                    w -> weight(name, w))) return;
            switch (type) {
                case LEFT -> new VariantMenu(plugin, player, this, mine, name).open();
                case RIGHT -> {
                    if (allowed("set", mine)) ask(Message.GUI_PROMPT_VARIANT_RENAME,
                            answer -> rename(name, answer), name);
                }
                case DROP, CONTROL_DROP -> {
                    // With two or more variants the clicked one is deleted; the last one is
                    // instead emptied of steps while keeping its weight, step roll mode and
                    // triggers, so this menu never removes the final variant.
                    if (entries().size() > 1) {
                        editMine(mine, "unset", "delete variant " + name, d -> d.withoutVariant(name));
                    } else if (editMine(mine, "unset", "clear variant " + name, d -> {
                        Variant last = d.variants().get(name);
                        return last == null ? d : d.withVariant(name, new Variant(
                                last.weight(), List.of(), last.stepsRoll(), last.triggers()));
                    })) {
                        // Sent only when the clearing edit succeeded.
                        Message.GUI_LAST_VARIANT.send(player);
                    }
                }
                default -> {}
            }
        };
    }

    private void weight(String name, double weight) {
        editMine(mine, "set", "variant " + name + " weight " + MineMenus.number(weight), d -> {
            Variant variant = d.variants().get(name);
            return variant == null ? d : d.withVariant(name, variant.withWeight(weight));
        });
    }

    private void rename(String from, String to) {
        MineDefinition definition = definition().orElse(null);
        // Renaming to the same name does nothing.
        if (definition == null || from.equals(to)) return;
        // New names must match MineReader.NAME.
        if (!MineReader.NAME.matcher(to).matches()) {
            Message.CREATE_INVALID_NAME.send(player);
            return;
        }
        if (definition.variants().containsKey(to)) {
            Message.GUI_VARIANT_EXISTS.send(player, to);
            return;
        }
        // The edit re-checks both names against the definition at the moment of editing and leaves
        // it unchanged if the source is gone or the target now exists.
        if (editMine(mine, "set", "rename variant " + from + " to " + to,
                d -> d.variants().containsKey(from) && !d.variants().containsKey(to)
                        ? d.withVariantRenamed(from, to) : d)) {
            plugin.getMineRegistry().get(mine).ifPresent(found -> {
                // Runs only after the definition edit succeeded; the runtime state is renamed to
                // match and saved right away.
                found.state().renameVariant(from, to);
                plugin.getMineRegistry().saveState(found);
            });
        }
    }

    private void addVariant(String name) {
        MineDefinition definition = definition().orElse(null);
        if (definition == null) return;
        if (!MineReader.NAME.matcher(name).matches()) {
            Message.CREATE_INVALID_NAME.send(player);
            // After a rejected name the menu is reopened instead of staying closed.
            reopenLater();
            return;
        }
        if (definition.variants().containsKey(name)) {
            Message.GUI_VARIANT_EXISTS.send(player, name);
            reopenLater();
            return;
        }
        // New variants start with weight 1.0, no steps, RollMode.ALL and no triggers.
        Variant variant = new Variant(1.0, List.of(), RollMode.ALL, Triggers.NONE);
        if (editMine(mine, "set", "add variant " + name, d -> d.withVariant(name, variant))) {
            // On success the player goes straight into the new variant's editor, with this list as
            // its parent.
            new VariantMenu(plugin, player, this, mine, name).open();
        } else {
            reopenLater();
        }
    }
}
