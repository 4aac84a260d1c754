// Stand-in for the PlaceholderAPI plug-in: adds a `papi <text>` verb that prints the text with placeholders filled.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

import standin.Console;
import standin.Verbs;

public class PlaceholderAPIPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        Verbs.register("papi", "<text> - fill PlaceholderAPI placeholders",
                (player, args) -> Console.print(PlaceholderAPI.setPlaceholders(player, String.join(" ", args))));
    }
}
