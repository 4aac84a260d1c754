/*
 * With no argument, opens the mine list menu for the player. With one mine, it opens that mine's
 * menu and passes it a new list menu.
 */
package me.evsalix.catamines.commands.mine;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.gui.MineListMenu;
import me.evsalix.catamines.gui.MineMenu;
import me.evsalix.catamines.lang.Message;

/** Opens the mine list menu, or directly the menu of one mine. */
public class GuiCommand extends SubCommand {

  public GuiCommand(CataMines plugin) {
    super(plugin, "gui", Message.GUI_USAGE, Message.GUI_DESCRIPTION, "menu");
  }

  @Override
  protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
    node.executes(ctx -> {
          new MineListMenu(plugin, player(ctx)).open();
          return Command.SINGLE_SUCCESS;
        })
        .then(singleMine()
            .executes(ctx -> {
              // A new MineListMenu is handed to the mine menu, but only the mine menu is opened
              // here.
              new MineMenu(plugin, player(ctx), new MineListMenu(plugin, player(ctx)),
                  mine(ctx).name()).open();
              return Command.SINGLE_SUCCESS;
            }));
  }
}
