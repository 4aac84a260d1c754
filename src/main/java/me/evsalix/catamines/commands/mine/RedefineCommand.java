/*
 * Handles the redefine subcommand, which replaces one existing region of each targeted mine with a
 * fresh one. A schematic region keeps its file and rotation and moves to where the player stands.
 * Any other region is rebuilt from the player's current WorldEdit selection. The new definition is
 * handed back to forEachTarget, and a success message is sent for each mine.
 */
package me.evsalix.catamines.commands.mine;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.sk89q.worldedit.IncompleteRegionException;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.command.argument.MineTargetArgument;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.RegionDefinition;
import me.evsalix.catamines.worldedit.Regions;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** {@code redefine <mine:region>} — updates a region in place. */
public class RedefineCommand extends SubCommand {

    public RedefineCommand(CataMines plugin) {
        super(plugin, "redefine", Message.REDEFINE_USAGE, Message.REDEFINE_DESCRIPTION);
    }

    @Override
    protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
        node.then(argument(TARGET, new MineTargetArgument(registry(), this,
                        MineTargetArgument.Kind.REGION, false))
                .executes(ctx -> {
                    // The player is looked up once, so every target gets the same location or
                    // selection.
                    Player player = player(ctx);
                    return forEachTarget(ctx, (sender, mine, target) -> {
                        MineDefinition def = mine.definition();
                        // With no region part in the target, the mine's first region in map order
                        // is used; an empty region map would make next() throw.
                        String region = target.second() != null ? target.second()
                                : def.regions().keySet().iterator().next();
                        RegionDefinition current = def.regions().get(region);
                        RegionDefinition redefined;
                        // Only world and origin change here; the schematic file and the rotate
                        // value are carried over from the old definition.
                        if (current instanceof RegionDefinition.Schematic old) {
                            // the pasted schematic follows the player, as in region add
                            Location at = player.getLocation();
                            redefined = new RegionDefinition.Schematic(
                                    at.getWorld().getName(), old.file(),
                                    new RegionDefinition.Vec3(at.getBlockX(), at.getBlockY(), at.getBlockZ()),
                                    old.rotate());
                        } else {
                            // An unsupported selection shape yields an empty Optional and is
                            // turned into an error, while a half-made selection throws
                            // IncompleteRegionException.
                            try {
                                redefined = Regions.fromWorldEdit(Regions.selection(player))
                                        .orElseThrow(() -> fail(sender, Message.CREATE_UNSUPPORTED_SELECTION));
                            } catch (IncompleteRegionException e) {
                                throw fail(sender, Message.CREATE_INCOMPLETE_REGION);
                            }
                        }
                        // The message names the region as mine:region, for example "quarry:top".
                        Message.REDEFINE_SUCCESS.send(sender, mine.name() + ":" + region);
                        return def.withRegion(region, redefined);
                    });
                }));
    }
}
