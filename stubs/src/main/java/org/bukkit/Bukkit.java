// Stand-in: static access to the running stand-in server.
package org.bukkit;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import io.papermc.paper.command.brigadier.Commands;

import net.kyori.adventure.text.Component;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static void setServer(Server running) {
        server = running;
    }

    public static Server getServer() { return server; }
    public static String getName() { return "Paper"; }
    public static String getVersion() { return "1.21.4-stand-in (MC: 1.21.4)"; }
    /**
     * Always false here, so ids come from the offline-mode name hash; Paper reads online-mode from
     * the server properties.
     */
    public static boolean getOnlineMode() { return false; }
    public static int getCurrentTick() { return (int) server.getScheduler().currentTick(); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static ItemFactory getItemFactory() { return server.getItemFactory(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(String name) {
        // Only an exact, case-insensitive name matches here; Bukkit's getPlayer also falls back to
        // the shortest online name starting with the given text.
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** An online player, or one known only by name (with the offline-mode id). */
    public static OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayer(name);
        if (online != null) return online;
        UUID id = OfflinePlayer.offlineId(name);
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean isOnline() { return false; }
        };
    }

    /** Runs a command line (without its slash) as the sender; false when there is no such command. */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return Commands.dispatch(sender, commandLine);
    }

    public static BlockData createBlockData(String data) {
        return BlockData.parse(data);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    /** The tag constant of Tag with that key; only the "items" registry is known. */
    @SuppressWarnings("unchecked")
    public static <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey key, Class<T> type) {
        // Paper also answers other registries such as blocks, fluids and entity types; here any
        // registry but items gives null.
        if (!registry.equals("items") || type != Material.class) return null;
        for (Field field : Tag.class.getFields()) {
            try {
                if (field.get(null) instanceof Tag<?> tag && tag.getKey().equals(key)) return (Tag<T>) tag;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
