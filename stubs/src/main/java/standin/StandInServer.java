// Stand-in: a Paper server in one process. It makes the world "world" and the operator player Steve,
// loads the stand-in plug-ins (WorldEdit, WorldGuard, Vault, PlaceholderAPI, Skript) and the plug-in
// jars it is given through their plugin.yml, fires the commands lifecycle event, and then reads lines:
// "/..." runs a command as the acting player, other lines are verbs (see help); `stop` ends it.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer {

    /** The stand-in plug-ins by name; --without NAME leaves one out. */
    private static final Map<String, String> STAND_INS = new LinkedHashMap<>();

    static {
        STAND_INS.put("WorldEdit", "com.sk89q.worldedit.bukkit.WorldEditPlugin");
        STAND_INS.put("WorldGuard", "com.sk89q.worldguard.bukkit.WorldGuardPlugin");
        STAND_INS.put("Vault", "net.milkbowl.vault.Vault");
        STAND_INS.put("PlaceholderAPI", "me.clip.placeholderapi.PlaceholderAPIPlugin");
        STAND_INS.put("Skript", "ch.njol.skript.SkriptPlugin");
    }

    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private Player actor;

    private StandInServer(File dir) {
        server = new Server(dir);
        Bukkit.setServer(server);
        Verbs.clear();
        server.addWorld(new World("world"));
    }

    /**
     * Starts a server in dir with the stand-ins but those left out and the plug-ins of the given
     * loaders (a jar's loader, or the class path's for tests), and lets Steve join.
     */
    public static StandInServer boot(File dir, List<ClassLoader> loaders, Set<String> without) throws Exception {
        StandInServer s = new StandInServer(dir);
        // bStats (shaded into plug-ins) reads this file: switched off, so nothing is sent
        File bStats = new File(dir, "plugins/bStats/config.yml");
        bStats.getParentFile().mkdirs();
        if (!bStats.exists()) Files.writeString(bStats.toPath(), "enabled: false\n");
        s.registerVerbs();
        for (var standIn : STAND_INS.entrySet()) {
            if (without.contains(standIn.getKey())) continue;
            s.add(new PluginDescriptionFile(standIn.getKey(), "stand-in", standIn.getValue(), List.of()),
                    StandInServer.class.getClassLoader());
        }
        for (ClassLoader loader : loaders) {
            URL yml = loader instanceof URLClassLoader jar ? jar.findResource("plugin.yml") : loader.getResource("plugin.yml");
            if (yml == null) throw new IOException("No plugin.yml in " + loader);
            try (InputStream in = yml.openStream()) {
                s.add(PluginDescriptionFile.read(in), loader);
            }
        }
        s.plugins.forEach(Plugin::onLoad);
        for (JavaPlugin plugin : s.plugins) {
            Console.print("[Server] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugin.setEnabled(true);
        }
        LifecycleEventManager.fireCommands();
        s.actor = s.join("Steve", true);
        s.tick(1);
        return s;
    }

    private void add(PluginDescriptionFile description, ClassLoader loader) throws ReflectiveOperationException {
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getConstructor().newInstance();
        plugin.init(description, new File(server.getWorldContainer(), "plugins/" + description.getName()));
        server.getPluginManager().addPlugin(plugin);
        plugins.add(plugin);
    }

    private Player join(String name, boolean op) {
        Player player = new Player(name, op, new Location(server.getWorld("world"), 0.5, 100, 0.5));
        server.addPlayer(player);
        new PlayerJoinEvent(player).callEvent();
        Console.print("[Server] " + name + " joined" + (op ? " (operator)" : ""));
        return player;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.getScheduler().tick();
    }

    /** Runs one typed line as the acting player and returns what was printed meanwhile. */
    public String run(String line) {
        Console.take();
        line = line.strip();
        if (line.startsWith("/")) {
            actor.performCommand(line.substring(1));
        } else if (!line.isEmpty()) {
            Verbs.run(actor, line);
        }
        return Console.take();
    }

    /** Disables the plug-ins, the last loaded first. */
    public void stop() {
        for (JavaPlugin plugin : plugins.reversed()) server.getPluginManager().disablePlugin(plugin);
        server.getScheduler().shutdown();
    }

    private void registerVerbs() {
        Verbs.register("help", "- this list", (p, a) -> Verbs.help());
        Verbs.register("stand", "X Y Z - walk to a place", (p, a) ->
                p.moveTo(new Location(p.getWorld(), d(a[0]), d(a[1]), d(a[2]))));
        Verbs.register("tp", "X Y Z - teleport to a place", (p, a) ->
                p.teleport(new Location(p.getWorld(), d(a[0]), d(a[1]), d(a[2]))));
        Verbs.register("break", "X Y Z - break a block", (p, a) -> breakBlock(p, block(p, a)));
        Verbs.register("place", "X Y Z BLOCK - place a block", (p, a) -> place(p, block(p, a), Bukkit.createBlockData(a[3])));
        Verbs.register("click", "SLOT [LEFT|RIGHT|SHIFT_LEFT|...] - click a slot of the open menu", (p, a) -> {
            var click = a.length > 1 ? ClickType.valueOf(a[1].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
            new InventoryClickEvent(p.getOpenInventory(), Integer.parseInt(a[0]), click).callEvent();
            tick(1);
        });
        Verbs.register("menu", "- show the open menu", (p, a) -> p.printOpenInventory());
        Verbs.register("close", "- close the open menu", (p, a) -> p.closeInventory());
        Verbs.register("say", "TEXT - say a chat line", (p, a) -> {
            var chat = new AsyncChatEvent(p, Component.text(String.join(" ", a)));
            // The chat event is called here on the thread that reads the line, not asynchronously
            // as in Paper, and the printed line is always the typed words, so a listener that
            // changes the event's message or renderer does not change what is shown, unlike Paper,
            // which shows the rendered message.
            if (chat.callEvent()) Console.print("<" + p.getName() + "> " + String.join(" ", a));
        });
        Verbs.register("wait", "TICKS - let ticks pass (20 a second)", (p, a) -> tick(Integer.parseInt(a[0])));
        Verbs.register("blocks", "X1 Y1 Z1 X2 Y2 Z2 - count the blocks of a box", (p, a) -> blocks(p.getWorld(), a));
        Verbs.register("block", "X Y Z - show one block", (p, a) -> Console.print(block(p, a).getBlockData().getAsString()));
        Verbs.register("give", "ITEM [AMOUNT] - put an item in the hand", (p, a) -> p.getInventory().setItemInMainHand(
                Bukkit.getItemFactory().createItemStack(a[0]).asQuantity(a.length > 1 ? Integer.parseInt(a[1]) : 1)));
        Verbs.register("inventory", "- list the inventory", (p, a) -> {
            for (ItemStack item : p.getInventory().getContents()) if (item != null) Console.print(item.toString());
        });
        Verbs.register("tab", "LINE - tab completions of a command line", (p, a) ->
                Console.print(String.join(" ", Commands.suggest(p, String.join(" ", a).replaceFirst("^/", "")))));
        Verbs.register("join", "NAME [op] - another player joins", (p, a) -> join(a[0], a.length > 1 && a[1].equals("op")));
        Verbs.register("as", "NAME - act as that player", (p, a) -> {
            Player other = Bukkit.getPlayer(a[0]);
            if (other == null) throw new IllegalArgumentException("no player " + a[0]);
            actor = other;
        });
        Verbs.register("quit", "NAME - a player leaves", (p, a) -> {
            Player other = Bukkit.getPlayer(a[0]);
            new PlayerQuitEvent(other).callEvent();
            server.removePlayer(other);
            other.setOnline(false);
        });
        Verbs.register("perm", "NAME PERMISSION - give a player a permission", (p, a) -> Bukkit.getPlayer(a[0]).getPermissions().add(a[1]));
        Verbs.register("console", "LINE - run a command from the server console", (p, a) ->
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), String.join(" ", a)));
        Verbs.register("button", "N - click the Nth button of the last chat message that had any", (p, a) -> {
            ChatButtons.click(p, p.getChatButtons().get(Integer.parseInt(a[0]) - 1));
            tick(1);
        });
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static Block block(Player p, String[] a) {
        return p.getWorld().getBlockAt(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
    }

    private static void breakBlock(Player player, Block block) {
        if (block.getType().isAir()) {
            Console.print("(there is no block to break)");
            return;
        }
        BlockState before = block.getState();
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        if (!event.callEvent()) {
            Console.print("(the break was cancelled)");
            return;
        }
        block.setType(Material.AIR);
        if (!event.isDropItems() || !before.getType().isItem()) return;
        // The only drop is one item of the broken block's own type, unlike Paper, which takes the
        // drops from the block's loot table and the tool, so blocks whose vanilla drop is another
        // item or nothing still drop themselves here.
        List<Item> items = new ArrayList<>(List.of(new Dropped(new ItemStack(before.getType()))));
        new BlockDropItemEvent(block, before, player, items).callEvent();
        for (Item item : items) player.getWorld().dropItemNaturally(block.getLocation(), item.getItemStack());
    }

    private static void place(Player player, Block block, BlockData data) {
        BlockData old = block.getBlockData();
        block.setBlockData(data);
        if (!new BlockPlaceEvent(block, player).callEvent()) {
            block.setBlockData(old);
            Console.print("(the placing was cancelled)");
        }
    }

    /** Prints how many of each block a box holds. */
    private static void blocks(World world, String[] a) {
        int[] n = new int[6];
        for (int i = 0; i < 6; i++) n[i] = Integer.parseInt(a[i]);
        Map<String, Integer> counts = new java.util.TreeMap<>();
        for (int x = Math.min(n[0], n[3]); x <= Math.max(n[0], n[3]); x++)
            for (int y = Math.min(n[1], n[4]); y <= Math.max(n[1], n[4]); y++)
                for (int z = Math.min(n[2], n[5]); z <= Math.max(n[2], n[5]); z++)
                    counts.merge(world.getBlockString(x, y, z), 1, Integer::sum);
        counts.forEach((block, count) -> Console.print(count + " x " + block));
    }

    /** A dropped item before it lands. */
    private static final class Dropped implements Item {
        private ItemStack stack;

        Dropped(ItemStack stack) {
            this.stack = stack;
        }

        @Override public ItemStack getItemStack() { return stack; }
        @Override public void setItemStack(ItemStack stack) { this.stack = stack; }
    }

    /**
     * java -jar server.jar [--without NAME]... PLUGIN.jar...: runs in the current folder, ticking 20
     * times a second, until `stop` or the end of the input.
     */
    public static void main(String[] args) throws Exception {
        List<ClassLoader> jars = new ArrayList<>();
        Set<String> without = new java.util.HashSet<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--without")) without.add(args[++i]);
            else jars.add(new URLClassLoader(new URL[] {new File(args[i]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        StandInServer s = boot(new File("."), jars, without);
        Console.print("Ready. Type help for the verbs, /cm help for the plug-in's commands, stop to end.");
        var lines = new java.util.concurrent.LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // the input ended
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // The 50 ms wait only applies while no line is queued: a waiting line returns at once,
            // so pasted input ticks faster than Paper's steady 20 ticks a second.
            String line = lines.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (line != null && line.strip().equals("stop")) break;
            if (line != null) {
                Console.print("> " + line);
                s.run(line);
            }
            s.tick(1);
        }
        s.stop();
        System.exit(0);
    }
}
