// Stand-in for the PlaceholderAPI plug-in: adds a `papi <text>` verb that prints the text with placeholders filled.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

import standin.Verbs;

public class PlaceholderAPIPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        Verbs.register("papi", "papi <text> - fill PlaceholderAPI placeholders",
                (player, args) -> System.out.println(PlaceholderAPI.setPlaceholders(player, String.join(" ", args))));
    }
}
