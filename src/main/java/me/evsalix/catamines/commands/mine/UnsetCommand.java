/*
 * Removes a block from the block lists of targeted mine steps. Suggestions are drawn from the
 * blocks those lists currently hold. The block argument is greedy and matched ignoring case, both
 * in the presence check through SetCommand.indexOf and in the removal. Each target returns its
 * edited definition.
 */
package me.evsalix.catamines.commands.mine;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.command.argument.MineTargetArgument;
import me.evsalix.catamines.command.target.CommandTarget;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.runtime.Mine;

public class UnsetCommand extends SubCommand {

    public UnsetCommand(CataMines plugin) {
        super(plugin, "unset", Message.UNSET_USAGE, Message.UNSET_DESCRIPTION);
    }

    @Override
    protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
        node.then(target(MineTargetArgument.Kind.STEP)
                .then(argument("block", StringArgumentType.greedyString())
                        .suggests((context, builder) -> {
                            // Suggestions read the target already parsed on the command line and
                            // collect blocks from every matching mine and resolved step.
                            CommandTarget target = context.getArgument(TARGET, CommandTarget.class);

                            // A TreeSet removes blocks repeated across mines or steps and offers
                            // them in sorted order.
                            TreeSet<String> blocks = new TreeSet<>();

                            for (Mine mine : target.mines(registry())) {
                                for (StepTargets.Located located : StepTargets.resolve(mine.definition(), target)) {
                                    if (located.step().content() instanceof Step.Blocks list) {
                                        list.entries().forEach(entry -> blocks.add(entry.block()));
                                    }
                                }
                            }

                            // Both sides are lower-cased, so prefix matching ignores case.
                            String partial = builder.getRemainingLowerCase();
                            blocks.stream()
                                    .filter(block -> block.toLowerCase(Locale.ROOT).startsWith(partial))
                                    .forEach(builder::suggest);

                            return builder.buildFuture();
                        })
                        .executes(context -> {
                            String block = StringArgumentType.getString(context, "block");

                            return forEachTarget(context, (sender, mine, target) -> {
                                MineDefinition definition = mine.definition();

                                List<StepTargets.Located> steps = StepTargets.resolve(definition, target);

                                // One resolved list holding the block is enough to pass; the
                                // update then runs over every resolved step and leaves lists
                                // without the block unchanged.
                                boolean present = steps.stream().anyMatch(located ->
                                        located.step().content() instanceof Step.Blocks blocks
                                                && SetCommand.indexOf(blocks.entries(), block) >= 0);

                                if (!present) {
                                    // Fails this target when no resolved block list holds the
                                    // block.
                                    throw fail(sender, Message.UNSET_NOT_FOUND, mine.name(), block);
                                }

                                MineDefinition updated = StepTargets.update(definition, steps, entries -> {
                                    // Removes every entry matching ignoring case, so entries
                                    // differing only in case all go, while indexOf stops at the
                                    // first.
                                    entries.removeIf(entry -> entry.block().equalsIgnoreCase(block));
                                    return entries;
                                });

                                // The success message repeats the block as the sender typed it.
                                Message.UNSET_SUCCESS.send(sender, mine.name(), block);
                                return updated;
                            });
                        })));
    }
}
