/*
 * Edits a single rule, identified by mine, rule scope, trigger and position in that trigger's
 * list. The rule is re-read from the mine registry on every draw, and the menu returns to its
 * parent when the position no longer exists. Slots hold the action, condition and else-action
 * lists, which open the shared line editor. Other slots hold a timing slot whose content depends
 * on the trigger kind, a cooldown slot, a final-flag toggle and a delete button. Single-field
 * changes go through edit and list changes go through lines, both of which rewrite the rule at the
 * fixed index inside a copy of the trigger's list.
 */
package me.evsalix.catamines.gui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.BlocksLeft;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.Triggers;
import me.evsalix.catamines.model.yaml.Durations;
import me.evsalix.catamines.runtime.Mine;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/** One rule: its actions, conditions, else actions, timing filter, cooldown and final flag. */
public final class RuleMenu extends Menu {

  private final String mine;
  private final RuleScope scope;
  private final String trigger;
  /**
   * Zero-based position in the trigger's list, fixed for the life of the menu, so after a reorder
   * it may point at a different rule.
   */
  private final int index;
  private final Component where;

  RuleMenu(
      CataMines plugin,
      Player player,
      Menu parent,
      String mine,
      RuleScope scope,
      String trigger,
      int index,
      Component where) {
    super(plugin, player, parent);
    this.mine = mine;
    this.scope = scope;
    this.trigger = trigger;
    this.index = index;
    this.where = where;
  }

  @Override
  protected Component title() {
    return Message.GUI_TITLE_RULE.component(player, where, trigger, index + 1);
  }

  @Override
  protected int rows() {
    return 5;
  }

  /** The rule at this index, or null if it is gone. */
  private @Nullable Triggers.Rule rule(MineDefinition definition) {
    Triggers triggers = scope.get(definition);
    // An index past the end, for instance after another edit removed rules, gives null rather than
    // throwing.
    return triggers == null || index >= triggers.get(trigger).size() ? null : triggers.get(trigger).get(index);
  }

  @Override
  protected void draw() {
    Triggers.Rule rule = plugin.getMineRegistry()
        .get(mine)
        .map(Mine::definition)
        .map(this::rule)
        .orElse(null);
    if (rule == null) {
      // The parent is opened from a scheduled task instead of from inside draw.
      Bukkit.getScheduler().runTask(plugin, () -> parent.open());
      return;
    }
    // The actions icon shows the count and the joined, shortened summary from RuleListMenu.
    set(
        10,
        Icons.item(Material.WRITABLE_BOOK, Icons.RULE_ACTIONS, player, rule.actions().size(),
            RuleListMenu.summary(rule.actions())),
        click -> lines(
            new LinesMenu.Kind(
                Message.GUI_TITLE_RULE_ACTIONS.component(player, trigger, index + 1),
                Icons.ACTION_ADD,
                Message.GUI_PROMPT_ACTION,
                1,
                Message.GUI_RULE_LAST_ACTION,
                "catamines-admin.rules"),
            "do",
            Triggers.Rule::actions,
            Triggers.Rule::withActions));
    // Empty conditions show the no-conditions message instead of an empty summary.
    Object conditions = rule.conditions().isEmpty()
        ? Message.GUI_DROP_NO_CONDITIONS.component(player)
        : RuleListMenu.summary(rule.conditions());
    set(
        12,
        Icons.item(Material.REPEATER, Icons.RULE_CONDITIONS, player, rule.conditions().size(), conditions),
        click -> lines(
            new LinesMenu.Kind(
                Message.GUI_TITLE_RULE_CONDITIONS.component(player, trigger, index + 1),
                Icons.CONDITION_ADD,
                Message.GUI_PROMPT_CONDITION,
                0,
                null,
                "catamines-admin.rules"),
            "if",
            Triggers.Rule::conditions,
            Triggers.Rule::withConditions));
    Object otherwise = rule.elseActions().isEmpty()
        ? Message.GUI_RULE_NO_COOLDOWN.component(player)
        : RuleListMenu.summary(rule.elseActions());
    set(
        20,
        Icons.item(Material.BOOK, Icons.RULE_ELSE, player, rule.elseActions().size(), otherwise),
        click -> lines(
            new LinesMenu.Kind(
                Message.GUI_TITLE_RULE_ELSE.component(player, trigger, index + 1),
                Icons.ACTION_ADD,
                Message.GUI_PROMPT_ACTION,
                0,
                null,
                "catamines-admin.rules"),
            "else",
            Triggers.Rule::elseActions,
            Triggers.Rule::withElseActions));

    // slot 14 holds the filter the trigger's timing needs, or a match for block triggers
    Triggers.Kind kind = Triggers.kind(trigger);
    // An unrecognised trigger is treated as having no timing, which skips the three timing
    // branches and leaves only the match check.
    Triggers.Timing timing = kind == null ? Triggers.Timing.NONE : kind.timing();
    if (timing == Triggers.Timing.BEFORE_RESET) {
      set(
          14,
          Icons.item(Material.CLOCK, Icons.RULE_AT, player, RuleListMenu.times(rule.at())),
          click -> {
            if (allowed("catamines-admin.rules", mine)) {
              ask(
                  Message.GUI_PROMPT_RULE_AT,
                  answer -> {
                    List<Duration> at = MineSettingsMenu.parseTimes(answer);
                    if (at == null || at.isEmpty()) {
                      Message.GUI_INVALID_TIMES.send(player, answer);
                    } else {
                      // The description carries the raw answer, while the rule gets the parsed
                      // times.
                      edit("at " + answer, r -> r.withAt(at));
                    }
                  });
            }
          });
    } else if (timing == Triggers.Timing.BLOCKS_LEFT) {
      set(
          14,
          Icons.item(Material.HOPPER, Icons.RULE_AT_REMAINING, player, BlocksLeft.join(rule.atLeft())),
          click -> {
            if (allowed("catamines-admin.rules", mine)) {
              ask(
                  Message.GUI_PROMPT_RULE_REMAINING,
                  answer -> {
                    List<BlocksLeft> amounts = BlocksLeft.parseList(answer);
                    // Blocks-left answers that parseList rejects send the invalid-remaining
                    // message and change nothing.
                    if (amounts == null) {
                      Message.GUI_INVALID_REMAINING.send(player, answer);
                    } else {
                      edit("at " + answer, r -> r.withAtLeft(amounts));
                    }
                  });
            }
          });
    } else if (timing == Triggers.Timing.EVERY) {
      Object every = rule.every() == null ? "-" : Durations.format(rule.every());
      set(
          14,
          Icons.item(Material.DAYLIGHT_DETECTOR, Icons.RULE_EVERY, player, every),
          click -> {
            if (allowed("catamines-admin.rules", mine)) {
              ask(
                  Message.GUI_PROMPT_RULE_EVERY,
                  answer -> {
                    Duration parsed = RuleListMenu.parseTime(answer);
                    if (parsed == null) {
                      Message.GUI_INVALID_COOLDOWN.send(player, answer);
                    } else {
                      edit("every " + answer, r -> r.withEvery(parsed));
                    }
                  });
            }
          });
    } else if (kind != null && kind.block() && scope.level() != RuleScope.Level.BLOCK
        && scope.level() != RuleScope.Level.DROP) {
      // The match slot appears only for block triggers whose scope level is neither BLOCK nor
      // DROP; a null match is shown with the match-any message.
      Object match = rule.match() == null ? Message.GUI_RULE_MATCH_ANY.component(player) : rule.match();
      set(
          14,
          Icons.item(Material.SPYGLASS, Icons.RULE_MATCH, player, match),
          click -> {
            switch (click) {
              case LEFT -> {
                if (allowed("catamines-admin.rules", mine)) {
                  ask(Message.GUI_PROMPT_MATCH, answer -> edit("match " + answer, r -> r.withMatch(answer)));
                }
              }
              // Right-click clears the match to null without a prompt or an allowed check here.
              case RIGHT -> edit("match any", r -> r.withMatch(null));
              default -> {}
            }
          });
    }
    // before-reset rules get no cooldown slot
    if (timing != Triggers.Timing.BEFORE_RESET) {
      // A missing cooldown is shown with the no-cooldown message, and right-click clears it back
      // to null.
      Object cooldown = rule.cooldown() == null
          ? Message.GUI_RULE_NO_COOLDOWN.component(player)
          : Durations.format(rule.cooldown());
      set(
          22,
          Icons.item(Material.CLOCK, Icons.RULE_COOLDOWN, player, cooldown),
          click -> {
            switch (click) {
              case LEFT -> {
                if (allowed("catamines-admin.rules", mine)) {
                  ask(
                      Message.GUI_PROMPT_RULE_COOLDOWN,
                      answer -> {
                        Duration parsed = RuleListMenu.parseTime(answer);
                        if (parsed == null) {
                          Message.GUI_INVALID_COOLDOWN.send(player, answer);
                        } else {
                          // The description gets the trimmed answer, and parseTime trims it for
                          // the value too, so "30" sets a 30-second cooldown.
                          edit("cooldown " + answer.trim(), r -> r.withCooldown(parsed));
                        }
                      });
                }
              }
              case RIGHT -> edit("no cooldown", r -> r.withCooldown(null));
              default -> {}
            }
          });
    }
    set(
        bar() + 8,
        Icons.item(Material.TNT, Icons.RULE_DELETE, player),
        click -> {
          // The delete runs through editRules directly, and the player is taken back to the parent
          // menu only when it returns true.
          if (RuleListMenu.editRules(this, mine, scope, trigger, "delete " + (index + 1), rules -> {
            if (index < rules.size()) {
              rules.remove(index);
            }
            return rules;
          })) {
            parent.open();
          }
        });
    set(
        16,
        Icons.glow(
            Icons.item(
                rule.isFinal() ? Material.REDSTONE_TORCH : Material.LEVER,
                Icons.RULE_FINAL,
                player,
                (rule.isFinal() ? Message.GUI_ON : Message.GUI_OFF).component(player)),
            rule.isFinal()),
        click -> edit("final", r -> r.withFinal(!r.isFinal())));
  }

  /** The shared line editor, reading and writing into this one rule. */
  private void lines(
      LinesMenu.Kind kind,
      String what,
      Function<Triggers.Rule, List<String>> get,
      BiFunction<Triggers.Rule, List<String>, Triggers.Rule> set) {
    // Edits are labelled with a one-based position, so editing the actions of index 1 reads as the
    // scope description, " on-" plus the trigger, then "2 do". The reader returns null when the
    // rule is gone, and the writer then leaves the definition as it was. Otherwise the writer
    // copies the trigger's list and replaces only the entry at index with the rule rebuilt from
    // the edited lines.
    new LinesMenu(
            plugin,
            player,
            this,
            mine,
            kind,
            scope.describe() + " on-" + trigger + " " + (index + 1) + " " + what,
            definition -> rule(definition) == null ? null : get.apply(rule(definition)),
            (definition, lines) -> {
              Triggers triggers = scope.get(definition);
              Triggers.Rule rule = rule(definition);
              if (triggers == null || rule == null) {
                return definition;
              }
              List<Triggers.Rule> rules = new ArrayList<>(triggers.get(trigger));
              rules.set(index, set.apply(rule, lines));
              return scope.set(definition, triggers.with(trigger, rules));
            })
        .open();
  }

  private void edit(String what, UnaryOperator<Triggers.Rule> change) {
    // Example: a cooldown change on index 0 is submitted as "1 cooldown 30" after the scope and
    // trigger. An index past the end leaves the list equal, so editRules makes no change.
    RuleListMenu.editRules(this, mine, scope, trigger, (index + 1) + " " + what, rules -> {
      if (index < rules.size()) {
        rules.set(index, change.apply(rules.get(index)));
      }
      return rules;
    });
  }
}
