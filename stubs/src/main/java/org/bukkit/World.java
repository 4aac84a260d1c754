// Stand-in: a world of the stand-in server; it holds its blocks as full block strings.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class World {

    private static final String AIR = "minecraft:air";

    private final String name;
    private final Map<List<Integer>, String> blocks = new HashMap<>();
    private final Set<List<Integer>> tickets = new HashSet<>();
    private final List<ItemStack> drops = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Both height limits are fixed in this stub; on the server they depend on the world's
     * dimension, such as 0 to 256 in the nether.
     */
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    /** The full block string at a position, such as minecraft:chest[facing=north]{Items:[]}. */
    public synchronized String getBlockString(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), AIR);
    }

    public synchronized void setBlockString(int x, int y, int z, String full) {
        if (full.equals(AIR)) blocks.remove(List.of(x, y, z));
        else blocks.put(List.of(x, y, z), full);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location at) {
        return getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ());
    }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(p -> (Player) p).toList();
    }

    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        return CompletableFuture.completedFuture(new Chunk(this, x, z));
    }

    /**
     * The plugin argument is ignored: tickets are kept per chunk, so two plug-ins share one
     * ticket, and either can remove it.
     */
    public synchronized boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        return tickets.add(List.of(x, z));
    }

    public synchronized boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        return tickets.remove(List.of(x, z));
    }

    public synchronized Set<List<Integer>> getTicketedChunks() {
        return Set.copyOf(tickets);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        // Only text displays can be spawned here.
        if (type != TextDisplay.class) throw new IllegalArgumentException("Can't spawn " + type.getSimpleName());
        T entity = (T) new TextDisplay.Shown(at.clone());
        setup.accept(entity);
        return entity;
    }

    /** Drops are printed and kept, so a reader can see what a break gave. */
    public void dropItemNaturally(Location at, ItemStack item) {
        // No item entity is spawned; the drop is only recorded and printed.
        synchronized (this) {
            drops.add(item.clone());
        }
        standin.Console.print("[" + name + "] dropped " + item + " at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
    }

    public synchronized List<ItemStack> getDrops() {
        return List.copyOf(drops);
    }

    public void strikeLightning(Location at) {
        standin.Console.print("[" + name + "] lightning strikes " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
    }

    public void strikeLightningEffect(Location at) {
        strikeLightning(at);
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double speed, T data) {
        if (data == null ? particle.getDataType() != Void.class : !particle.getDataType().isInstance(data)) {
            throw new IllegalArgumentException("Wrong data for particle " + particle);
        }
        standin.Console.print("[" + name + "] " + count + " " + particle.getKey().getKey() + " particles at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        playSound(at, sound.getKey().getKey(), volume, pitch);
    }

    public void playSound(Location at, String sound, float volume, float pitch) {
        standin.Console.print("[" + name + "] sound " + sound + " at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
    }

    @Override
    public String toString() {
        return name;
    }
}
