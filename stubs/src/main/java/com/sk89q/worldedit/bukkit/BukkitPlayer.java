// Stand-in for WorldEdit: WorldEdit's view of a Bukkit player.
package com.sk89q.worldedit.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public class BukkitPlayer {
    private final Player player;

    BukkitPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }

    public UUID getUniqueId() { return player.getUniqueId(); }

    public String getName() { return player.getName(); }
}
