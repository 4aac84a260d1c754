// Stand-in: the server console as a command sender.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public final class ConsoleCommandSender implements CommandSender {

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(Component message) {
        standin.Console.print(message);
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every node is granted here, even ones whose default is false.
        return true;
    }
}
