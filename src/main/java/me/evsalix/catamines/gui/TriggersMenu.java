/*
 * Lists the triggers allowed at a rule scope as buttons, with player-caused triggers on row 1 and
 * the others on row 2, each row centred. Each draw fetches the scope's triggers from the current
 * mine definition. When they are gone or the scope has no trigger level, the menu returns to its
 * parent. A button glows when its trigger has stored entries, and clicking it opens the
 * RuleListMenu for that trigger with this menu as parent.
 */
package me.evsalix.catamines.gui;

import java.util.List;
import java.util.Map;
import java.util.Set;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.Triggers;
import me.evsalix.catamines.runtime.Mine;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * A trigger picker: every allowed trigger that already has stored commands
 * glows, and each button opens that one rule's command list.
 */
public final class TriggersMenu extends Menu {
    private record Look(Material material, Icons.Icon icon) {
    }

    /**
     * Material and icon for each trigger name; every kind that can be shown needs an entry here,
     * because button reads this map without a fallback.
     */
    private static final Map<String, Look> LOOKS = Map.of(
          "break", new Look(Material.IRON_PICKAXE, Icons.RULES_BREAK),
          "hit", new Look(Material.ANVIL, Icons.RULES_HIT),
          "place", new Look(Material.BRICKS, Icons.RULES_PLACE),
          "enter", new Look(Material.OAK_DOOR, Icons.RULES_ENTER),
          "leave", new Look(Material.IRON_DOOR, Icons.RULES_LEAVE),
          "remaining", new Look(Material.HOPPER, Icons.RULES_REMAINING),
          "timer", new Look(Material.DAYLIGHT_DETECTOR, Icons.RULES_TIMER),
          "warning", new Look(Material.BELL, Icons.RULES_WARNING),
          "reset", new Look(Material.CLOCK, Icons.RULES_RESET));

    /**
     * Trigger names placed on the first row; all other kinds go to the second.
     */
    private static final Set<String> PLAYER_TRIGGERS = Set.of(
          "break", "hit", "place", "enter", "leave");

    private final String mine;
    private final RuleScope scope;
    private final Component where;

    TriggersMenu(CataMines plugin, Player player, Menu parent, String mine, RuleScope scope, Component where) {
        super(plugin, player, parent);
        this.mine = mine;
        this.scope = scope;
        this.where = where;
    }

    @Override
    protected Component title() {
        return Message.GUI_TITLE_RULES.component(player, where);
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected void draw() {
        Triggers triggers = plugin.getMineRegistry().get(mine).map(Mine::definition).map(scope::get).orElse(null);
        Triggers.Level level = scope.triggerLevel();
        if (triggers == null || level == null) {
            // Going back is run as a scheduled task rather than directly inside draw.
            Bukkit.getScheduler().runTask(plugin, () -> parent.open());
            return;
        }
        List<Triggers.Kind> kinds = Triggers.kinds(level);
        // Player-caused triggers on the first row, the rest below.
        row(1, kinds.stream().filter(k -> PLAYER_TRIGGERS.contains(k.name())).toList(), triggers);
        row(2, kinds.stream().filter(k -> !PLAYER_TRIGGERS.contains(k.name())).toList(), triggers);
    }

    private void row(int row, List<Triggers.Kind> kinds, Triggers triggers) {
        int n = kinds.size();
        // Up to four buttons are spread two slots apart, and more sit side by side; first centres
        // them on column 4. Three kinds give 4 - 2*2/2 = 2 and slots 2, 4, 6; four give 1 and
        // slots 1, 3, 5, 7; five give 2 and slots 2 to 6.
        int gap = n <= 4 ? 2 : 1;
        int first = 4 - (n - 1) * gap / 2;
        for (int i = 0; i < n; i++) {
            button(row * 9 + first + i * gap, kinds.get(i).name(), triggers);
        }
    }

    private void button(int slot, String trigger, Triggers triggers) {
        Look look = LOOKS.get(trigger);
        // The reset trigger gets its own icon at mine scope.
        Icons.Icon icon = trigger.equals("reset") && scope.level() == RuleScope.Level.MINE ? Icons.RULES_RESET_MINE
                : look.icon();
        // The number of stored entries for this trigger is passed to the icon and makes it glow
        // when above zero.
        int count = triggers.get(trigger).size();
        set(
                slot,
                Icons.glow(Icons.item(look.material(), icon, player, count), count > 0),
                type -> new RuleListMenu(plugin, player, this, mine, scope, trigger, where).open());
    }
}
