/*
 * Handles the rename subcommand for a single mine. The new name must match MineReader.NAME and
 * must not already be taken in the registry. The registry then renames the mine, and an I/O
 * failure there is logged and reported as a save failure. After a successful rename an undo entry
 * is recorded, and a success message is sent.
 */
package me.evsalix.catamines.commands.mine;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.yaml.MineReader;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.utils.undo.UndoManager;

/** {@code rename <mine> <name>} — renames a mine. */
public class RenameCommand extends SubCommand {

    public RenameCommand(CataMines plugin) {
        super(plugin, "rename", Message.RENAME_USAGE, Message.RENAME_DESCRIPTION);
    }

    @Override
    protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
        node.then(singleMine()
                .then(argument("name", StringArgumentType.word())
                        .executes(ctx -> {
                            Mine mine = mine(ctx);
                            String newName = StringArgumentType.getString(ctx, "name");
                            if (!MineReader.NAME.matcher(newName).matches()) {
                                throw fail(sender(ctx), Message.CREATE_INVALID_NAME);
                            }
                            // Checked before the rename so that an existing mine is never replaced
                            // under the new name.
                            if (registry().contains(newName)) {
                                throw fail(sender(ctx), Message.CREATE_MINE_EXISTS, newName);
                            }
                            String oldName = mine.name();
                            MineDefinition old = mine.definition();
                            try {
                                // The renamed definition is built with withName, and the registry
                                // gets both the live mine and that definition.
                                registry().rename(mine, old.withName(newName));
                            } catch (IOException e) {
                                // The cause is logged with the old name, while the player sees the
                                // new name in the failure message.
                                plugin.getLogger().log(Level.SEVERE, "Could not rename mine " + oldName, e);
                                throw fail(sender(ctx), Message.SAVE_FAILED, newName);
                            }
                            // The undo entry is recorded only after the rename succeeded; a
                            // LinkedHashMap keeps the old name first and the new name second.
                            Map<String, MineDefinition> before = new LinkedHashMap<>();
                            before.put(oldName, old);
                            before.put(newName, null); // undoing deletes the new one, restores the old
                            // The command is stored as the player typed it, with the leading slash
                            // put back.
                            UndoManager.record(sender(ctx), before, "/" + ctx.getInput());
                            Message.RENAME_SUCCESS.send(sender(ctx), oldName, newName);
                            return Command.SINGLE_SUCCESS;
                        })));
    }
}
