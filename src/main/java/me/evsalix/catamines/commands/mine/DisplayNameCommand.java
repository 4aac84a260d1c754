/*
 * Sets the display name of each mine that the target argument selects to the rest of the command
 * line. The lambda given to forEachTarget confirms the change to the sender, showing the name as
 * Lang parses it, and returns that mine's updated definition.
 */
package me.evsalix.catamines.commands.mine;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.command.argument.MineTargetArgument;
import me.evsalix.catamines.lang.Lang;
import me.evsalix.catamines.lang.Message;

/** Sets a mine's display name. */
public class DisplayNameCommand extends SubCommand {

  public DisplayNameCommand(CataMines plugin) {
    super(plugin, "displayname", Message.DISPLAYNAME_USAGE, Message.DISPLAYNAME_DESCRIPTION);
  }

  @Override
  protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
    node.then(target(MineTargetArgument.Kind.MINE)
        .then(argument("name", StringArgumentType.greedyString())
            .executes(ctx -> {
              // greedyString takes everything after the target, spaces included, as the name.
              String displayName = StringArgumentType.getString(ctx, "name");
              return forEachTarget(ctx, (sender, mine, target) -> {
                Message.DISPLAYNAME_SUCCESS.send(sender, mine.name(),
                    Lang.get().parseName(displayName, sender));
                // The raw text is stored; only the confirmation shows the parsed form.
                return mine.definition().withDisplayName(displayName);
              });
            })));
  }
}
