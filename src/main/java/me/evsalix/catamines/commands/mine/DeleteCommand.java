/*
 * Deletes the one mine named in the command through the registry, then records its previous
 * definition with UndoManager under the typed command. The undo record is written only after the
 * delete succeeds. An IOException is logged and reported to the sender instead.
 */
package me.evsalix.catamines.commands.mine;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.utils.undo.UndoManager;

/** Deletes a mine, keeping its definition for undo. */
public class DeleteCommand extends SubCommand {

  public DeleteCommand(CataMines plugin) {
    super(plugin, "delete", Message.DELETE_USAGE, Message.DELETE_DESCRIPTION);
  }

  @Override
  protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
    node.then(singleMine().executes(ctx -> {
      Mine mine = mine(ctx);
      try {
        registry().delete(mine);
      } catch (IOException e) {
        plugin.getLogger().log(Level.SEVERE, "Could not delete mine " + mine.name(), e);
        throw fail(sender(ctx), Message.DELETE_FAILED, mine.name());
      }
      // The definition stored for undo is the one held by the Mine object read before deletion,
      // keyed by its name.
      UndoManager.record(sender(ctx), Map.of(mine.name(), mine.definition()), "/" + ctx.getInput());
      Message.DELETE_SUCCESS.send(sender(ctx), mine.name());
      return Command.SINGLE_SUCCESS;
    }));
  }
}
