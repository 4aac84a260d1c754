// Stand-in: the one running server: its worlds, players, plug-ins, services and scheduler.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

import standin.TickScheduler;

public class Server {

    private final File worldContainer;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final TickScheduler scheduler = new TickScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final ItemFactory itemFactory = new ItemFactory();

    public Server(File worldContainer) {
        this.worldContainer = worldContainer;
    }

    public File getWorldContainer() { return worldContainer; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public TickScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public ItemFactory getItemFactory() { return itemFactory; }

    public synchronized World addWorld(World world) {
        worlds.put(world.getName(), world);
        return world;
    }

    /**
     * Names are matched with case here; the server's lookup ignores case.
     */
    public synchronized World getWorld(String name) {
        return worlds.get(name);
    }

    public synchronized List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    public synchronized void addPlayer(Player player) {
        players.add(player);
    }

    public synchronized void removePlayer(Player player) {
        players.remove(player);
    }

    /**
     * This is a snapshot copy taken under the lock, unlike the server's live read-only view.
     */
    public synchronized Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players);
    }
}
