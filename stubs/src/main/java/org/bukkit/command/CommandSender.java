// Stand-in: who runs a command: a player or the console; messages are printed as plain text.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {

    String getName();

    @Override
    void sendMessage(Component message);

    default void sendMessage(String message) {
        sendMessage(Component.text(message));
    }
}
