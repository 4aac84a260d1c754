/*
 * Prints a report for one mine: a header with the parsed display name, each region with its size
 * or schematic file, and each variant with its weight and steps. It then shows the reset
 * conditions and the live state: blocks left, last reset and next reset. Last, it compiles the
 * mine through the resetter only to catch CompileException and list its problems; if compiling
 * succeeds, nothing more is printed. The three describe overloads turn regions, step content and
 * reset conditions into text or components.
 */
package me.evsalix.catamines.commands.mine;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.lang.Lang;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.RegionDefinition;
import me.evsalix.catamines.model.ResetConditions;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.runtime.MineState;
import me.evsalix.catamines.worldedit.CompiledMine;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;

import org.bukkit.command.CommandSender;

/** Shows a mine's regions, variants, reset conditions, reset state and problems. */
public class InfoCommand extends SubCommand {

  public InfoCommand(CataMines plugin) {
    super(plugin, "info", Message.INFO_USAGE, Message.INFO_DESCRIPTION);
  }

  @Override
  protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
    node.then(singleMine().executes(ctx -> {
      show(sender(ctx), mine(ctx));
      return Command.SINGLE_SUCCESS;
    }));
  }

  private void show(CommandSender sender, Mine mine) {
    MineDefinition def = mine.definition();
    Message.INFO_HEADER.send(sender, mine.name(),
        Lang.get().parseName(def.displayName(), sender));
    def.regions().forEach((name, region) -> Message.INFO_REGION.send(sender,
        name, describe(region), region.world()));
    def.variants().forEach((name, variant) -> {
      Message.INFO_VARIANT.send(sender, name, SetCommand.format(variant.weight()),
          variant.stepsRoll());
      for (Step step : variant.steps()) {
        Message.INFO_STEP.send(sender, step.region(), describe(sender, step.content()));
      }
    });
    Message.INFO_RESET.send(sender, describe(sender, def.reset()));

    MineState state = mine.state();
    long now = System.currentTimeMillis();
    // A lastReset of 0 means the mine has never reset; otherwise the age is formatted in whole
    // seconds, e.g. 90,500 ms ago gives 90.
    Component last = state.lastReset() == 0L ? Message.INFO_TIME_NEVER.component(sender)
        : Message.INFO_TIME_AGO.component(sender,
            Lang.get().time((now - state.lastReset()) / 1000, "short", sender));
    Component next;
    // A reset in progress is reported before asking the scheduler; an empty OptionalLong from the
    // scheduler means no reset is scheduled.
    if (mine.isResetting()) {
      next = Message.INFO_TIME_RESETTING.component(sender);
    } else {
      OptionalLong seconds = plugin.getResetScheduler().secondsUntilReset(mine, now);
      next = seconds.isEmpty() ? Message.INFO_TIME_NONE.component(sender)
          : Message.INFO_TIME_IN.component(sender,
              Lang.get().time(seconds.getAsLong(), "short", sender));
    }
    // The percentage is rounded to a whole number, e.g. 42.6 shows as 43.
    Message.INFO_STATE.send(sender, state.remainingBlocks(), state.totalBlocks(),
        Math.round(state.remainingPercent()), last, next);

    // Compiling the mine reports the problems that would stop it from resetting.
    try {
      // The compiled result is discarded; only the exception's problem list is used.
      plugin.getResetter().compile(mine);
    } catch (CompiledMine.CompileException e) {
      e.problems().forEach(problem -> Message.INFO_PROBLEM.send(sender, problem));
    }
  }

  private static String describe(RegionDefinition region) {
    return switch (region) {
      // Sizes count blocks inclusively on each axis, so min x 0 and max x 9 give 10; abs keeps the
      // size right if min and max are swapped.
      case RegionDefinition.Cuboid c ->
          "cuboid " + (Math.abs(c.max().x() - c.min().x()) + 1) + "x"
              + (Math.abs(c.max().y() - c.min().y()) + 1) + "x"
              + (Math.abs(c.max().z() - c.min().z()) + 1);
      case RegionDefinition.Schematic s -> "schematic " + s.file();
      // Any other region kind is shown by its type name.
      default -> region.type();
    };
  }

  private static Component describe(CommandSender sender, Step.Content content) {
    return switch (content) {
      // This guarded case must come before the plain Blocks case, which would otherwise match
      // every block list.
      case Step.Blocks b when b.entries().isEmpty() -> Message.INFO_CONTENT_EMPTY.component(sender);
      // Entries are joined as weight then block, e.g. two entries give "w1 b1, w2 b2", with each
      // weight formatted by SetCommand.format.
      case Step.Blocks b -> Component.text(b.entries().stream()
          .map(e -> SetCommand.format(e.weight()) + " " + e.block())
          .collect(Collectors.joining(", ")));
      case Step.Pattern p -> Message.INFO_CONTENT_PATTERN.component(sender, p.pattern());
      // There is no default, so for this switch to compile these cases must cover every Content
      // type; a new kind needs a case here.
      case Step.Schematic ignored -> Message.INFO_CONTENT_SCHEMATIC.component(sender);
    };
  }

  private static Component describe(CommandSender sender, ResetConditions reset) {
    List<Component> parts = new ArrayList<>();
    reset.timerOptional().ifPresent(timer -> parts.add(Message.INFO_RESET_TIMER.component(
        sender, Lang.get().time(timer.toSeconds(), "short", sender))));
    reset.remainingOptional().ifPresent(r ->
        parts.add(Message.INFO_RESET_REMAINING.component(sender, r.toString())));
    // With neither a timer nor a remaining threshold, the mine is described as manual; with both,
    // they are joined with commas.
    return parts.isEmpty() ? Message.INFO_RESET_MANUAL.component(sender)
        : Component.join(JoinConfiguration.commas(true), parts);
  }
}
