/*
 * Handles create with a name and an optional schematic. The name's format is checked first, then
 * whether a mine by that name already exists, then the sender's permission. One region and one
 * variant, both named main, are then built from the WorldEdit selection or from the schematic. The
 * definition is saved through the registry and recorded with UndoManager with a null previous
 * definition. Each rejection is thrown as the CommandSyntaxException that fail() builds, before
 * anything is saved.
 */
package me.evsalix.catamines.commands.mine;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sk89q.worldedit.IncompleteRegionException;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.MineSettings;
import me.evsalix.catamines.model.RegionDefinition;
import me.evsalix.catamines.model.ResetConditions;
import me.evsalix.catamines.model.RollMode;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.model.Triggers;
import me.evsalix.catamines.model.Variant;
import me.evsalix.catamines.model.yaml.MineReader;
import me.evsalix.catamines.utils.undo.UndoManager;
import me.evsalix.catamines.worldedit.Regions;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/** Creates a mine from the player's WorldEdit selection or from a schematic. */
public class CreateCommand extends SubCommand {

  /** The name of the region and the variant every new mine starts with. */
  static final String MAIN = "main";

  public CreateCommand(CataMines plugin) {
    super(plugin, "create", Message.CREATE_USAGE, Message.CREATE_DESCRIPTION);
  }

  @Override
  protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
    // The name is a single word; string() also accepts a quoted schematic name containing spaces.
    node.then(argument("name", StringArgumentType.word())
        .executes(ctx -> create(ctx, null))
        .then(argument("schematic", StringArgumentType.string())
            .suggests((ctx, builder) -> {
              Schematics.suggest(plugin, ctx.getSource().getSender(), builder);
              return builder.buildFuture();
            })
            .executes(ctx -> create(ctx, StringArgumentType.getString(ctx, "schematic")))));
  }

  /**
   * schematic is null when the command was run without its second argument.
   */
  private int create(CommandContext<CommandSourceStack> ctx, @Nullable String schematic)
      throws CommandSyntaxException {
    Player player = player(ctx);
    String name = StringArgumentType.getString(ctx, "name");
    if (!MineReader.NAME.matcher(name).matches()) {
      throw fail(player, Message.CREATE_INVALID_NAME);
    }
    if (registry().contains(name)) {
      throw fail(player, Message.CREATE_MINE_EXISTS, name);
    }
    // Permission is checked for this specific mine name, after the name is known to be free.
    if (!canUse(player, name)) {
      throw fail(player, Message.NO_PERMISSION);
    }

    RegionDefinition region;
    Step.Content content;
    if (schematic == null) {
      try {
        // orElseThrow handles selections that Regions can't turn into a region definition; an
        // unfinished selection is caught separately below.
        region = Regions.fromWorldEdit(Regions.selection(player))
            .orElseThrow(() -> fail(player, Message.CREATE_UNSUPPORTED_SELECTION));
      } catch (IncompleteRegionException e) {
        throw fail(player, Message.CREATE_INCOMPLETE_REGION);
      }
      // A selection mine starts with an empty block list, which the info command shows as empty
      // content.
      content = new Step.Blocks(List.of());
    } else {
      // The region comes from the schematic, and the step's content is Step.Schematic rather than
      // a block list.
      region = Schematics.region(plugin, player, schematic, name);
      content = new Step.Schematic();
    }

    // A single step at the default chance on the main region, inside a variant of the default
    // weight that rolls its steps with ALL.
    Variant variant = new Variant(Variant.DEFAULT_WEIGHT, List.of(
        new Step(MAIN, content, Step.DEFAULT_CHANCE, Triggers.NONE)),
        RollMode.ALL, Triggers.NONE);
    // Name and display name start out equal; reset conditions, triggers and settings start as
    // NONE, and variants roll WEIGHTED.
    MineDefinition mine = new MineDefinition(name, name, Map.of(MAIN, region),
        Map.of(MAIN, variant), RollMode.WEIGHTED, ResetConditions.NONE,
        Triggers.NONE, MineSettings.NONE);
    try {
      // If saving fails, the error is logged, the sender is told, and no undo entry is written.
      registry().create(mine);
    } catch (IOException e) {
      plugin.getLogger().log(Level.SEVERE, "Could not save mine " + name, e);
      throw fail(player, Message.SAVE_FAILED, name);
    }
    // No previous definition: the mine did not exist before this command.
    UndoManager.record(player, Collections.singletonMap(name, null), "/" + ctx.getInput());
    Message.CREATE_SUCCESS.send(player, name);
    return Command.SINGLE_SUCCESS;
  }
}
