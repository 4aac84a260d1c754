/*
 * Handles pattern with a target and a WorldEdit pattern. The pattern first passes a permission
 * check. forEachTarget then hands each targeted mine to a lambda that rewrites every matching
 * non-schematic step to Step.Pattern, or, when no step matches, adds a new pattern step through
 * addStep. Both paths call check(), which rejects a pattern that the region's world can't parse
 * before any definition is returned. All of a mine's changes are folded into one MineDefinition,
 * which is returned for that mine.
 */
package me.evsalix.catamines.commands.mine;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.List;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.AdminPermission;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.command.argument.MineTargetArgument;
import me.evsalix.catamines.command.target.CommandTarget;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.model.Triggers;
import me.evsalix.catamines.model.Variant;
import me.evsalix.catamines.worldedit.CompiledMine;

import org.bukkit.command.CommandSender;

/**
 * Sets the content of the targeted non-schematic steps to a WorldEdit block pattern, or adds a
 * pattern step when no such step matches.
 */
public class PatternCommand extends SubCommand {

  /**
   * Offered as tab completions when they start with what has been typed.
   */
  private static final String[] EXAMPLES = {"##ores", "50%stone,50%andesite"};

  public PatternCommand(CataMines plugin) {
    super(plugin, "pattern", Message.PATTERN_USAGE, Message.PATTERN_DESCRIPTION);
  }

  @Override
  protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
    node.then(target(MineTargetArgument.Kind.STEP)
        .then(argument("pattern", StringArgumentType.greedyString())
            .suggests((ctx, builder) -> {
              for (String example : EXAMPLES) {
                // An empty remainder matches both examples; typing "50" leaves only the second.
                if (example.startsWith(builder.getRemaining())) {
                  builder.suggest(example);
                }
              }
              return builder.buildFuture();
            })
            .executes(this::pattern)));
  }

  private int pattern(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
    // Trimmed so leading or trailing spaces from the greedy argument reach neither the permission
    // check nor the saved pattern.
    String pattern = StringArgumentType.getString(ctx, "pattern").trim();
    // The permission check runs once on the whole pattern, before any mine is touched.
    if (!AdminPermission.allowsBlock(ctx.getSource().getSender(), pattern)) {
      throw fail(ctx.getSource().getSender(), Message.NO_NBT_PERMISSION);
    }
    return forEachTarget(ctx, (sender, mine, target) -> {
      MineDefinition def = mine.definition();
      List<StepTargets.Located> steps = StepTargets.resolve(def, target,
          step -> !(step.content() instanceof Step.Schematic)).stream()
          .filter(located -> !(located.step().content() instanceof Step.Schematic)).toList();
      // No matching step is not an error here; a new step is added instead, and addStep can still
      // reject it.
      if (steps.isEmpty()) {
        return addStep(sender, def, target, pattern, mine.name());
      }
      // Each located step is applied to the latest result, so several changed steps in one variant
      // all keep their changes.
      MineDefinition result = def;
      for (StepTargets.Located located : steps) {
        // check reads regions from the original def; this loop changes only step content, so the
        // region's world is the same as in result.
        check(sender, def, located.step().region(), pattern);
        Variant variant = result.variants().get(located.variant());
        result = result.withVariant(located.variant(), variant.withStep(located.index(),
            located.step().withContent(new Step.Pattern(pattern))));
      }
      Message.PATTERN_SUCCESS.send(sender, target.raw(), pattern);
      return result;
    });
  }

  /**
   * Adds a pattern step on the targeted region to the named (or first) variant, after checking
   * the pattern against the region's world.
   */
  private MineDefinition addStep(CommandSender sender, MineDefinition def, CommandTarget target,
      String pattern, String mineName) throws CommandSyntaxException {
    String region = target.third();
    // When the target names no variant, the first key of variants() is used, which depends on the
    // map's iteration order.
    String variantName = target.second() == null
        ? def.variants().keySet().iterator().next() : target.second();
    Variant variant = def.variants().get(variantName);
    // A wildcard or missing region, an unknown variant, or a region the mine doesn't have all
    // fail, since adding a step needs one concrete region.
    if (region == null || CommandTarget.WILDCARD.equals(region) || variant == null
        || !def.regions().containsKey(region)) {
      throw fail(sender, Message.SET_NO_STEP, target.raw());
    }
    check(sender, def, region, pattern);
    Message.PATTERN_ADDED.send(sender, mineName, variantName, region, pattern);
    // The new step gets the default chance and no triggers, the same as the step that create
    // makes.
    return def.withVariant(variantName, variant.withAddedStep(
        new Step(region, new Step.Pattern(pattern), Step.DEFAULT_CHANCE, Triggers.NONE)));
  }

  /** Rejects a pattern the region's own world can't parse, before it is saved. */
  private static void check(CommandSender sender, MineDefinition def, String region,
      String pattern) throws CommandSyntaxException {
    var where = def.regions().get(region);
    // When the region isn't in the definition, no world is known and the pattern is not checked.
    String problem = where == null ? null : CompiledMine.patternProblem(pattern, where.world());
    if (problem != null) {
      throw fail(sender, Message.PATTERN_INVALID, pattern, problem);
    }
  }
}
