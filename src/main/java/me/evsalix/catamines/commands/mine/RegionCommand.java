/*
 * Handles the region subcommand with two branches: add puts a new named region on each targeted
 * mine, and remove takes one out. add checks the name, then builds a single RegionDefinition
 * before visiting the targets. That definition comes from the WorldEdit selection, or from a
 * schematic through Schematics.region. remove refuses to take a mine's last region or a region
 * that a variant step still uses. Each branch returns the changed definition from its
 * forEachTarget callback.
 */
package me.evsalix.catamines.commands.mine;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sk89q.worldedit.IncompleteRegionException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.Map;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.command.argument.MineTargetArgument;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.RegionDefinition;
import me.evsalix.catamines.model.yaml.MineReader;
import me.evsalix.catamines.worldedit.Regions;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/** {@code region <add|remove> ...} — adds or removes a region of a mine. */
public class RegionCommand extends SubCommand {

    public RegionCommand(CataMines plugin) {
        super(plugin, "region", Message.REGION_USAGE, Message.REGION_DESCRIPTION, "regions");
    }

    @Override
    protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
        // Grammar: region add <mine> <name> [schematic] and region remove <mine:region>; leaving
        // out the schematic routes to add with null.
        node.then(Commands.literal("add")
                        .then(target(MineTargetArgument.Kind.MINE)
                                // no schematic named -> snapshot the selection
                                .then(argument("name", StringArgumentType.word())
                                        .executes(ctx -> add(ctx, null))
                                        .then(argument("schematic", StringArgumentType.string())
                                                .suggests((ctx, builder) -> {
                                                    // Suggestions come from the plugin and WorldEdit
                                                    // schematic folders, with "clipboard" listed first.
                                                    Schematics.suggest(plugin,
                                                            ctx.getSource().getSender(), builder);
                                                    return builder.buildFuture();
                                                })
                                                .executes(ctx -> add(ctx,
                                                        StringArgumentType.getString(ctx, "schematic")))))))
                .then(Commands.literal("remove")
                        .then(target(MineTargetArgument.Kind.REGION).executes(this::remove)));
    }

    /**
     * schematic is null when the selection should be used, otherwise a file name or the clipboard
     * keyword.
     */
    private int add(CommandContext<CommandSourceStack> ctx, @Nullable String schematic)
            throws CommandSyntaxException {
        Player player = player(ctx);
        String name = StringArgumentType.getString(ctx, "name");
        // The name is checked before any selection or schematic work, so a bad name never copies
        // or saves a file.
        if (!MineReader.NAME.matcher(name).matches()) {
            throw fail(player, Message.CREATE_INVALID_NAME);
        }
        // capture once: a schematic, or the player's single selection on each of its mines
        RegionDefinition region;
        // The region is built before forEachTarget, so a clipboard is saved or a schematic copied
        // only once, even with many targets.
        if (schematic == null) {
            try {
                region = Regions.fromWorldEdit(Regions.selection(player))
                        .orElseThrow(() -> fail(player, Message.CREATE_UNSUPPORTED_SELECTION));
            } catch (IncompleteRegionException e) {
                throw fail(player, Message.CREATE_INCOMPLETE_REGION);
            }
        } else {
            region = Schematics.region(plugin, player, schematic, name);
        }
        return forEachTarget(ctx, (sender, mine, target) -> {
            MineDefinition def = mine.definition();
            // Names are unique within one mine, so an existing key is an error for that mine
            // rather than an overwrite.
            if (def.regions().containsKey(name)) {
                throw fail(sender, Message.REGION_EXISTS, mine.name(), name);
            }
            Message.REGION_ADDED.send(sender, mine.name(), name, region.type());
            return def.withRegion(name, region);
        });
    }

    private int remove(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return forEachTarget(ctx, (sender, mine, target) -> {
            MineDefinition def = mine.definition();
            // second() is null when the target names only a mine, and that is reported as an
            // invalid target.
            String name = target.second();
            if (name == null || !def.regions().containsKey(name)) {
                throw fail(sender, Message.INVALID_TARGET, target.raw());
            }
            // A mine must keep at least one region, so a mine with only one region rejects the
            // removal.
            if (def.regions().size() <= 1) {
                throw fail(sender, Message.REGION_LAST, mine.name());
            }
            // a region still used by a variant's step must not be removed
            List<String> users = def.variants().entrySet().stream()
                    .filter(e -> e.getValue().steps().stream().anyMatch(s -> s.region().equals(name)))
                    .map(Map.Entry::getKey).toList();
            if (!users.isEmpty()) {
                throw fail(sender, Message.REGION_IN_USE, name, String.join(", ", users));
            }
            Message.REGION_REMOVED.send(sender, mine.name(), name);
            return def.withoutRegion(name);
        });
    }
}
