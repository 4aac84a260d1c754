/*
 * Shows a four-row picker of step content kinds and passes the clicked kind to the caller's
 * callback without changing anything itself.
 */
package me.evsalix.catamines.gui;

import java.util.function.Consumer;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.lang.Message;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The step content kind picker: block list, pattern, or schematic. The
 * caller applies the pick.
 */
public final class StepTypeMenu extends Menu {
    /**
     * These are the kinds a step's content can be switched to; SCHEMATIC is offered only for
     * schematic regions.
     */
    public enum Kind {
        BLOCKS, PATTERN, SCHEMATIC
    }

    private final String region;
    private final boolean schematic;
    private final Consumer<Kind> onPick;

    /**
     * @param schematic Whether the step's region is schematic — the
     *                  schematic-paste option only exists there.
     */
    public StepTypeMenu(CataMines plugin, Player player, Menu parent, String region, boolean schematic, Consumer<Kind> onPick) {
        super(plugin, player, parent);
        this.region = region;
        this.schematic = schematic;
        this.onPick = onPick;
    }

    @Override
    protected Component title() {
        return Message.GUI_TITLE_STEP_TYPE.component(player, region);
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    protected void draw() {
        // With three buttons they sit at slots 11, 13 and 15; with two they shift to 12 and 14 so
        // they stay centred on the row.
        int first = (schematic) ? 11 : 12;
        set(first, Icons.item(Material.STONE, Icons.STEP_TYPE_BLOCKS, player), type -> onPick.accept(
                Kind.BLOCKS));
        set(first + 2, Icons.item(Material.PAPER, Icons.STEP_TYPE_PATTERN, player), type -> onPick
                .accept(Kind.PATTERN));
        // Only schematic regions get the third button at slot 15.
        if (schematic) {
            set(15, Icons.item(Material.STRUCTURE_BLOCK, Icons.STEP_TYPE_SCHEMATIC, player), type -> onPick
                    .accept(Kind.SCHEMATIC));
        }
    }
}
