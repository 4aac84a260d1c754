/*
 * Lists a mine's regions with the variants that use them, and offers add, redefine, rotate and
 * remove. Adding and redefining are finished outside the GUI: the inventory closes and chat
 * buttons run /catamines commands once the player has made a selection. Rotation changes the
 * definition directly through editMine, and removal runs the region remove command. If the mine
 * disappears, the menu falls back to the mine list.
 */
package me.evsalix.catamines.gui;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.RegionDefinition;
import me.evsalix.catamines.model.yaml.MineReader;
import me.evsalix.catamines.runtime.Mine;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * A mine's named regions: where they are, which variants use them, and the build actions — add,
 * redefine by keeping the name, rotate schematics by 90° per right click, and remove.
 */
public final class RegionsMenu extends PagedMenu<String> {

    private final String mine;

    public RegionsMenu(CataMines plugin, Player player, Menu parent, String mine) {
        super(plugin, player, parent);
        this.mine = mine;
    }

    @Override
    protected Component title() {
        return Message.GUI_TITLE_REGIONS_EDIT.component(player, mine);
    }

    /**
     * Read from the registry on each call, so each check sees the current definition.
     */
    private Optional<MineDefinition> definition() {
        return plugin.getMineRegistry().get(mine).map(Mine::definition);
    }

    @Override
    protected List<String> entries() {
        return definition().map(d -> List.copyOf(d.regions().keySet())).orElse(List.of());
    }

    @Override
    protected void draw() {
        // Like the settings menu, the mine list opens in a scheduled task, and nothing is drawn
        // here.
        if (definition().isEmpty()) {
            Bukkit.getScheduler().runTask(plugin, () -> new MineListMenu(plugin, player).open());
            return;
        }
        // The parent places the entries and arrows first. The add button then goes in the last bar
        // slot.
        super.draw();
        set(bar() + 8, Icons.item(Material.EMERALD, Icons.REGION_ADD, player), type -> {
            // Without "region" permission for this mine, the click does nothing.
            if (!allowed("region", mine)) return;
            askThen(Message.GUI_PROMPT_REGION_NAME, name -> {
                // The name must match MineReader.NAME and must not already exist. Both failures
                // send a message and reopen the menu.
                if (!MineReader.NAME.matcher(name).matches()) {
                    Message.CREATE_INVALID_NAME.send(player);
                    reopenLater();
                } else if (definition().map(d -> d.regions().containsKey(name)).orElse(false)) {
                    Message.REGION_EXISTS.send(player, mine, name);
                    reopenLater();
                } else {
                    // For a valid name, the menu prompts with a "region add <mine> <name>" command
                    // to run after selecting.
                    waitForSelection(Message.GUI_SELECT_NEW_REGION, name,
                            "region add " + mine + " " + name);
                }
            });
        });
    }

    @Override
    protected ItemStack icon(String name) {
        // This cannot be empty while draw runs normally, because draw returns early when the
        // definition is missing. The region itself may still be null if it vanished in between.
        var definition = definition().orElseThrow();
        RegionDefinition region = definition.regions().get(name);
        // Collects the names of the variants with at least one step referencing this region. If
        // none do, "-" is shown.
        var variants = definition.variants().entrySet().stream()
                .filter(entry -> entry.getValue().steps().stream()
                        .anyMatch(step -> step.region().equals(name)))
                .map(Map.Entry::getKey).toList();
        String usedBy = variants.isEmpty() ? "-" : String.join(", ", variants);

        // Schematic regions also show the file and the current rotation.
        if (region instanceof RegionDefinition.Schematic schematic) {
            return Icons.item(Material.STRUCTURE_BLOCK, Icons.REGION_SCHEMATIC, player, name,
                    schematic.file(), region.world(), usedBy, schematic.rotate());
        }
        return Icons.item(Material.MAP, Icons.REGION_EDIT, player, name,
                region.type(), region.world(), usedBy);
    }

    @Override
    @Nullable
    protected Click click(String name) {
        return type -> {
            switch (type) {
                // Right click on a schematic rotates it, and needs no allowed check here. Every
                // other left or right click asks for a new selection, gated on "redefine".
                // Redefine commands address the region as mine:name.
                case LEFT, RIGHT -> {
                    boolean schematic = definition().map(d -> d.regions().get(name))
                            .orElse(null) instanceof RegionDefinition.Schematic;
                    if (schematic && type == ClickType.RIGHT) {
                        rotate(name);
                    } else if (allowed("redefine", mine)) {
                        waitForSelection(schematic ? Message.GUI_SELECT_MOVE_SCHEMATIC
                                        : Message.GUI_SELECT_REDEFINE,
                                name, "redefine " + mine + ":" + name);
                    }
                }
                // Removal is routed through command with the "region" permission scope. The menu
                // then redraws.
                case DROP, CONTROL_DROP -> {
                    command("region", mine, "region remove " + mine + ":" + name);
                    refresh();
                }
                // All other click types are ignored.
                default -> { }
            }
        };
    }

    private void rotate(String name) {
        // Adds 90° and wraps, so 270 becomes 0. If the region is no longer a schematic, the
        // definition is returned unchanged.
        editMine(mine, "redefine", "rotate " + name, d -> {
            var region = d.regions().get(name);
            return region instanceof RegionDefinition.Schematic s
                    ? d.withRegion(name, s.withRotate((s.rotate() + 90) % 360)) : d;
        });
    }

    /** Closes the GUI and sends the prompt with clickable confirm and back buttons, plus a clipboard
     * button for new regions. */
    private void waitForSelection(Message prompt, String region, String command) {
        // Closes the inventory so the player can make the selection in the world before pressing
        // confirm.
        player.closeInventory();
        Component confirm = Message.GUI_BUTTON_CONFIRM.component(player)
                .clickEvent(ClickEvent.runCommand("/catamines " + command));
        // Back runs "/catamines gui <mine>" to reopen the GUI for this mine.
        Component back = Message.GUI_BUTTON_BACK.component(player)
                .clickEvent(ClickEvent.runCommand("/catamines gui " + mine));
        // Only the prompt for a new region gets the clipboard button. It runs the add command with
        // " clipboard" appended.
        if (prompt == Message.GUI_SELECT_NEW_REGION) {
            Component clipboard = Message.GUI_BUTTON_CLIPBOARD.component(player)
                    .clickEvent(ClickEvent.runCommand("/catamines " + command + " clipboard"));
            prompt.send(player, region, confirm, clipboard, back);
        } else {
            prompt.send(player, region, confirm, back);
        }
    }
}
