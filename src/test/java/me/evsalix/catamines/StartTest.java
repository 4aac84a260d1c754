/*
 * Boots a server in a temporary folder, sends /cm help and checks that the reply holds each
 * registered subcommand's usage, rendered as plain text for Steve. The finally block stops the
 * server even when an assertion fails.
 */
package me.evsalix.catamines;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;

import me.evsalix.catamines.command.SubCommand;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Boots the stand-in server with the plug-in, as a Paper server starts it, and asks for help. */
class StartTest {

    @Test
    void helpListsEverySubcommand(@TempDir File dir) throws Exception {
        StandInServer server = StandInServer.boot(dir, List.of(getClass().getClassLoader()), Set.of());
        try {
            String help = server.run("/cm help");
            for (SubCommand command : CataMines.getInstance().getCataCommand().getSubCommands()) {
                String usage = PlainTextComponentSerializer.plainText()
                        .serialize(command.getUsage().component(Bukkit.getPlayer("Steve")));
                // The supplier builds the failure text only when the check fails.
                assertTrue(help.contains(usage), () -> usage + " missing from:\n" + help);
            }
        } finally {
            server.stop();
        }
    }
}
