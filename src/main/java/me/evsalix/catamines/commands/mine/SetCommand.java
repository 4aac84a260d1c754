/*
 * Registers a subcommand that gives a block a weight in the block list of targeted mine steps.
 * When no weight is typed, 100 is used. Execution first checks that the sender may use the block,
 * then resolves steps through StepTargets and rejects targets that have no block-list step. It
 * then rewrites those lists with the new weight and reports the summed weight of the first edited
 * list. indexOf is also used by UnsetCommand for its case-insensitive presence check.
 */
package me.evsalix.catamines.commands.mine;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.List;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.AdminPermission;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.command.argument.MineTargetArgument;
import me.evsalix.catamines.command.argument.WorldEditBlockArgument;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.BlockEntry;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.Step;

public class SetCommand extends SubCommand {

    /**
     * Used when the optional "weight" argument is left out.
     */
    private static final double DEFAULT_WEIGHT = 100;

    public SetCommand(CataMines plugin) {
        super(plugin, "set", Message.SET_USAGE, Message.SET_DESCRIPTION);
    }

    @Override
    protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
        // DoubleArgumentType.doubleArg(0.01) sets a minimum, so a zero or negative weight is
        // rejected by the parser before set runs.
        node.then(target(MineTargetArgument.Kind.STEP)
                .then(Commands.argument("block", new WorldEditBlockArgument())
                        .executes(context -> set(context, DEFAULT_WEIGHT))
                        .then(argument("weight", DoubleArgumentType.doubleArg(0.01))
                                .suggests((ctx, builder) -> {
                                    for (String value : new String[]{"100", "50", "25", "10", "5", "1"}) {
                                        // Filters the fixed values by what has been typed: "1"
                                        // offers "100", "10" and "1", and an empty remainder
                                        // offers all six.
                                        if (value.startsWith(builder.getRemaining())) {
                                            builder.suggest(value);
                                        }
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(context -> set(context, DoubleArgumentType.getDouble(context, "weight")))
                        )));
    }

    private int set(CommandContext<CommandSourceStack> context, double weight) throws CommandSyntaxException {
        String block = context.getArgument("block", String.class);

        // Checked once, before any mine is resolved, so a refused block fails the whole command
        // rather than each target.
        if (!AdminPermission.allowsBlock(context.getSource().getSender(), block)) {
            throw fail(context.getSource().getSender(), Message.NO_NBT_PERMISSION);
        }

        return forEachTarget(context, (sender, mine, target) -> {
            MineDefinition definition = mine.definition();

            List<StepTargets.Located> steps = StepTargets.resolve(definition, target);
            if (steps.isEmpty()) {
                throw fail(sender, Message.SET_NO_STEP, target.raw());
            }

            // Fails only when none of the resolved steps holds a block list; pattern steps mixed
            // in with block lists are skipped later by StepTargets.update.
            if (steps.stream().noneMatch(located -> located.step().content() instanceof Step.Blocks)) {
                throw fail(sender, Message.SET_PATTERN_STEP, target.raw());
            }

            // Entries are wrapped in Step.Blocks so withWeight can apply the change, and the
            // result is copied into an ArrayList to hand back as the new list.
            MineDefinition updated = StepTargets.update(definition, steps,
                    entries -> new ArrayList<>(new Step.Blocks(entries).withWeight(block, weight).entries()));

            // Re-resolves against the updated definition and sums only the first block-list step,
            // so with several edited steps the total describes that first one; it falls back to 0
            // if none is found.
            double total = StepTargets.resolve(updated, target).stream()
                    .filter(located -> located.step().content() instanceof Step.Blocks)
                    .findFirst()
                    .map(located -> ((Step.Blocks) located.step().content()).entries().stream()
                            .mapToDouble(BlockEntry::weight).sum())
                    .orElse(0D);

            Message.SET_SUCCESS.send(sender, mine.name(), block, format(weight), format(total));
            return updated;
        });
    }

    /**
     * Compares ignoring case and returns the first match, or -1 when the block is absent or the
     * list is empty.
     */
    static int indexOf(List<BlockEntry> entries, String block) {
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).block().equalsIgnoreCase(block)) {
                return index;
            }
        }

        return -1;
    }

    static String format(double value) {
        // Whole values print without a fraction, so 100.0 gives "100" while 2.5 stays "2.5".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
