/*
 * Creates or updates WorldGuard regions for targeted mines, or deletes them when "remove" follows
 * the target. The region service is fetched once, and the command fails for all targets when it is
 * null. Each target returns its definition unchanged, since only WorldGuard regions are touched.
 * Create can fail on a mine compile error, which is reported with the problems joined by "; ".
 */
package me.evsalix.catamines.commands.mine;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.command.argument.MineTargetArgument;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.worldedit.CompiledMine;
import me.evsalix.catamines.worldguard.MineRegions;

public class WorldGuardCommand extends SubCommand {

    public WorldGuardCommand(CataMines plugin) {
        super(plugin, "worldguard", Message.WORLDGUARD_USAGE, Message.WORLDGUARD_DESCRIPTION, "wg");
    }

    @Override
    protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
        node.then(target(MineTargetArgument.Kind.MINE)
                .executes(context -> run(context, false))
                .then(Commands.literal("remove")
                        .executes(context -> run(context, true))));
    }

    private int run(CommandContext<CommandSourceStack> context, boolean remove) throws CommandSyntaxException {
        MineRegions regions = plugin.getMineRegions();
        // Checked before any target is visited, so a missing service ends the command outright.
        if (regions == null) {
            throw fail(sender(context), Message.WORLDGUARD_NOT_INSTALLED);
        }

        return forEachTarget(context, (sender, mine, target) -> {
            if (remove) {
                // Returns the names of removed regions; an empty list means the mine had none.
                List<String> removed = regions.remove(mine.definition());

                if (removed.isEmpty()) {
                    Message.WORLDGUARD_NONE.send(sender, mine.name());
                } else {
                    Message.WORLDGUARD_REMOVED.send(sender, mine.name(), String.join(", ", removed));
                }

                return mine.definition();
            }

            MineRegions.Result result;
            try {
                // Creation needs a compiled mine; a compile exception ends this target with its
                // problems listed.
                result = regions.create(mine);
            } catch (CompiledMine.CompileException exception) {
                throw fail(sender, Message.WORLDGUARD_FAILED, mine.name(), String.join("; ", exception.problems()));
            }

            // Newly created and already existing updated regions are reported in separate
            // messages; when both lists are empty nothing is sent.
            if (!result.created().isEmpty()) {
                Message.WORLDGUARD_CREATED.send(sender, mine.name(), String.join(", ", result.created()));
            }

            if (!result.updated().isEmpty()) {
                Message.WORLDGUARD_UPDATED.send(sender, mine.name(), String.join(", ", result.updated()));
            }

            // The definition is returned as is because region creation does not alter it.
            return mine.definition();
        });
    }
}
