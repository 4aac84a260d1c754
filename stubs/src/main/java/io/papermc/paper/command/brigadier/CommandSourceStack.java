// Stand-in: Paper's source of a Brigadier command: who ran it.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public final class CommandSourceStack {
    private final CommandSender sender;

    public CommandSourceStack(CommandSender sender) {
        this.sender = sender;
    }

    public CommandSender getSender() { return sender; }
}
