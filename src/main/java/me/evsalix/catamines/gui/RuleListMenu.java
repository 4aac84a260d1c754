/*
 * Lists the rules of one trigger line for a mine within a rule scope, paging over their positions
 * rather than the rule objects, so every icon and click re-reads the current list by index. Icons
 * summarise each rule's actions, conditions and extra settings, and clicks open the rule editor,
 * reorder the rule or delete it. The emerald slot adds a rule, prompting first for the timing
 * value the trigger's kind needs. Changes go through editRules, which copies the line, applies a
 * change and submits it as a checked mine edit labelled with a command-like description.
 */
package me.evsalix.catamines.gui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.BlocksLeft;
import me.evsalix.catamines.model.Triggers;
import me.evsalix.catamines.model.yaml.Durations;
import me.evsalix.catamines.runtime.Mine;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/** One trigger line, as a list of rules you edit, with a trigger-aware slot to add one. */
public final class RuleListMenu extends PagedMenu<Integer> {

  /**
   * Summaries longer than this keep their first 57 characters plus "...", so the result is exactly
   * 60 characters long.
   */
  private static final int SUMMARY_LENGTH = 60;

  private final String mine;
  private final RuleScope scope;
  private final String trigger;
  private final Component where;

  RuleListMenu(
      CataMines plugin,
      Player player,
      Menu parent,
      String mine,
      RuleScope scope,
      String trigger,
      Component where) {
    super(plugin, player, parent);
    this.mine = mine;
    this.scope = scope;
    this.trigger = trigger;
    this.where = where;
  }

  @Override
  protected Component title() {
    return Message.GUI_TITLE_RULE_LIST.component(player, where, trigger);
  }

  /** The line's rules, or null if the mine or its scope is gone. */
  private @Nullable List<Triggers.Rule> rules() {
    // A null from scope::get or triggers.get ends the Optional chain as empty, so the result is
    // null.
    return plugin
        .getMineRegistry()
        .get(mine)
        .map(Mine::definition)
        .map(scope::get)
        .map(triggers -> triggers.get(trigger))
        .orElse(null);
  }

  @Override
  protected List<Integer> entries() {
    List<Triggers.Rule> rules = rules();
    // Entries are positions 0 to size-1, so a line with three rules pages over 0, 1 and 2.
    return rules == null
        ? List.of()
        : IntStream.range(0, rules.size()).boxed().toList();
  }

  @Override
  protected void draw() {
    // When the line is gone, the menu returns to its parent from a scheduled task instead of
    // drawing.
    if (rules() == null) {
      Bukkit.getScheduler().runTask(plugin, () -> parent.open());
      return;
    }
    // The paged content is drawn first, and then the help and add icons are placed in the bottom
    // bar; the help book has no click handler.
    super.draw();
    set(
        bar() + 7,
        Icons.item(Material.BOOK, Icons.RULES_HELP, player),
        null);
    set(
        bar() + 8,
        Icons.item(Material.EMERALD, Icons.RULE_ADD, player),
        click -> {
          if (allowed("catamines-admin.rules", mine)) {
            askThen(Message.GUI_PROMPT_ACTION, this::addRule);
          }
        });
  }

  /** Adds a rule for the action, first asking for the timing value the trigger needs. */
  private void addRule(String action) {
    Triggers.Kind kind = Triggers.kind(trigger);
    Triggers.Rule rule = Triggers.Rule.shorthand(action);
    // A trigger that Triggers.kind does not recognise is treated as having no timing, so the rule
    // is added at once.
    switch (kind == null ? Triggers.Timing.NONE : kind.timing()) {
      case NONE -> {
        add(rule);
        // Only this branch reopens the menu here; the prompting branches add from inside the
        // answer callback.
        reopenLater();
      }
      case BEFORE_RESET -> ask(
          Message.GUI_PROMPT_RULE_AT,
          answer -> {
            List<Duration> at = MineSettingsMenu.parseTimes(answer);
            // An unparsable or empty list of times adds nothing and tells the player which input
            // was rejected.
            if (at == null || at.isEmpty()) {
              Message.GUI_INVALID_TIMES.send(player, answer);
            } else {
              add(rule.withAt(at));
            }
          });
      case BLOCKS_LEFT -> ask(
          Message.GUI_PROMPT_RULE_REMAINING,
          answer -> {
            List<BlocksLeft> amounts = BlocksLeft.parseList(answer);
            if (amounts == null) {
              Message.GUI_INVALID_REMAINING.send(player, answer);
            } else {
              add(rule.withAtLeft(amounts));
            }
          });
      case EVERY -> ask(
          Message.GUI_PROMPT_RULE_EVERY,
          answer -> {
            Duration every = parseTime(answer);
            if (every == null) {
              Message.GUI_INVALID_COOLDOWN.send(player, answer);
            } else {
              add(rule.withEvery(every));
            }
          });
    }
  }

  private void add(Triggers.Rule rule) {
    editRules(this, mine, scope, trigger, "add", rules -> {
      rules.add(rule);
      return rules;
    });
  }

  /** Parses a non-zero duration; a bare number counts as seconds. */
  static @Nullable Duration parseTime(String answer) {
    // Example: "30" becomes "30s" and "1m" passes through trimmed. "0" parses to a zero duration
    // and is rejected as null.
    String time = answer.trim().chars().allMatch(Character::isDigit) ? answer.trim() + "s" : answer.trim();
    return Durations.parse(time).filter(duration -> !duration.isZero()).orElse(null);
  }

  @Override
  protected ItemStack icon(Integer index) {
    Triggers.Rule rule = rules().get(index);
    List<Component> extras = new ArrayList<>();
    // Each optional setting the rule carries adds one fragment, and the fragments are joined with
    // commas into the icon's extra lore value.
    if (rule.match() != null) {
      extras.add(Message.GUI_RULE_HAS_MATCH.component(player, rule.match()));
    }
    if (!rule.at().isEmpty()) {
      extras.add(Message.GUI_RULE_HAS_AT.component(player, times(rule.at())));
    }
    if (!rule.atLeft().isEmpty()) {
      extras.add(Message.GUI_RULE_HAS_AT.component(player, BlocksLeft.join(rule.atLeft())));
    }
    if (rule.every() != null) {
      extras.add(Message.GUI_RULE_HAS_EVERY.component(player, Durations.format(rule.every())));
    }
    if (rule.cooldown() != null) {
      extras.add(Message.GUI_RULE_HAS_COOLDOWN.component(player, Durations.format(rule.cooldown())));
    }
    if (!rule.elseActions().isEmpty()) {
      extras.add(Message.GUI_RULE_HAS_ELSE.component(player, rule.elseActions().size()));
    }
    if (rule.isFinal()) {
      extras.add(Message.GUI_RULE_HAS_FINAL.component(player));
    }
    Component extra = Component.join(JoinConfiguration.separator(Component.text(", ")), extras);
    Object conditions =
        rule.conditions().isEmpty()
            ? Message.GUI_DROP_NO_CONDITIONS.component(player)
            : summary(rule.conditions());
    // Final rules show as an enchanted book. The number shown is one-based, so index 0 appears as
    // rule 1.
    return Icons.item(
        rule.isFinal() ? Material.ENCHANTED_BOOK : Material.WRITABLE_BOOK,
        Icons.RULE,
        player,
        index + 1,
        summary(rule.actions()),
        conditions,
        extra);
  }

  @Override
  protected @Nullable Click click(Integer index) {
    return type -> {
      // The list is re-read when the click happens, since it may have changed after this icon was
      // drawn; an index past its end does nothing.
      List<Triggers.Rule> list = rules();
      if (list == null || index >= list.size()) {
        return; // the rule is gone
      }
      switch (type) {
        case LEFT, RIGHT -> new RuleMenu(plugin, player, this, mine, scope, trigger, index, where).open();
        case SHIFT_LEFT -> move(index, -1);
        case SHIFT_RIGHT -> move(index, 1);
        // The delete label uses the one-based position, so index 2 is described as "delete 3".
        case DROP, CONTROL_DROP -> editRules(this, mine, scope, trigger, "delete " + (index + 1), rules -> {
          if (index < rules.size()) {
            rules.remove((int) index);
          }
          return rules;
        });
        default -> {}
      }
    };
  }

  /** Moves a rule one place up or down. */
  private void move(int index, int by) {
    editRules(this, mine, scope, trigger, "move " + (index + 1), rules -> {
      // Example: with rules A, B, C, moving index 2 by -1 removes C and inserts it at 1, giving A,
      // C, B. Moving index 0 by -1 leaves the list as it is.
      int to = index + by;
      if (index < rules.size() && to >= 0 && to < rules.size()) {
        rules.add(to, rules.remove(index));
      }
      return rules;
    });
  }

  /** Applies a change to one trigger line's rules, under the rules permission. */
  static boolean editRules(
      Menu menu,
      String mine,
      RuleScope scope,
      String trigger,
      String what,
      UnaryOperator<List<Triggers.Rule>> change) {
    // The edit is labelled with the scope's description, "on-" plus the trigger, and the action
    // text, and its boolean result is passed back to the caller.
    return menu.editMineChecked(
        mine,
        "catamines-admin.rules",
        scope.describe() + " on-" + trigger + " " + what,
        definition -> {
          Triggers triggers = scope.get(definition);
          if (triggers == null) {
            return definition;
          }
          // The change works on a copy, so the stored list is untouched until the edit is applied.
          // If the copy comes back equal to the stored list, the definition is returned as it was,
          // so an out-of-range move or delete changes nothing.
          List<Triggers.Rule> rules = change.apply(new ArrayList<>(triggers.get(trigger)));
          return rules.equals(triggers.get(trigger))
              ? definition
              : scope.set(definition, triggers.with(trigger, rules));
        });
  }

  /** Joins the lines and cuts them to the summary length. */
  static String summary(List<String> lines) {
    String joined = String.join(" | ", lines);
    return joined.length() <= SUMMARY_LENGTH ? joined : joined.substring(0, SUMMARY_LENGTH - 3) + "...";
  }

  static String times(List<Duration> times) {
    return String.join(", ", times.stream().map(Durations::format).toList());
  }
}
