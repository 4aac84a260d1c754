/*
 * Tracks which mines each online player stands in and turns changes into the enter and leave
 * rule triggers. Moves that stay within one block are skipped; joins count as entering the mines
 * at the join spot and quits as leaving every mine the player was in.
 */
package me.evsalix.catamines.reset;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.evsalix.catamines.rules.RuleDispatcher;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.runtime.MineRegistry;
import me.evsalix.catamines.worldedit.CompiledMine;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/** Fires the {@code enter} and {@code leave} rules as players walk, teleport, join and quit. */
public final class PresenceListener implements Listener {

    private final MineRegistry registry;
    private final MineResetter resetter;
    /** The names of the mines each player was last seen in. */
    private final Map<UUID, Set<String>> inside = new HashMap<>();

    public PresenceListener(MineRegistry registry, MineResetter resetter) {
        this.registry = registry;
        this.resetter = resetter;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Turning the head or moving inside one block can't change which mines contain the player.
        if (from.getWorld() == to.getWorld() && from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ()) return;
        update(event.getPlayer(), to);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        update(event.getPlayer(), event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        update(event.getPlayer(), event.getPlayer().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        Set<String> was = inside.remove(player.getUniqueId());
        if (was != null) was.forEach(name -> fire(RuleDispatcher.LEAVE, name, player, player.getLocation()));
    }

    /** Records the mines at {@code at}, then fires leave for those left and enter for those entered. */
    private void update(Player player, Location at) {
        Map<String, CompiledMine> now = new LinkedHashMap<>();
        for (Mine mine : registry.all()) {
            try {
                CompiledMine compiled = resetter.compile(mine);
                if (compiled.contains(at)) now.put(mine.name(), compiled);
            } catch (CompiledMine.CompileException ignored) {
                // Mines that can't compile have no area to be in.
            }
        }
        // Stored before any rule runs, so a rule that teleports the player sees the new state.
        Set<String> was = now.isEmpty() ? inside.remove(player.getUniqueId())
                : inside.put(player.getUniqueId(), Set.copyOf(now.keySet()));
        if (was != null) {
            was.stream().filter(name -> !now.containsKey(name))
                    .forEach(name -> fire(RuleDispatcher.LEAVE, name, player, at));
        }
        now.forEach((name, compiled) -> {
            if (was == null || !was.contains(name)) {
                registry.get(name).ifPresent(mine -> RuleDispatcher.firePresence(RuleDispatcher.ENTER, mine, compiled, player, at));
            }
        });
    }

    /** Fires a trigger for a mine by name, skipping mines since deleted or broken. */
    private void fire(String trigger, String name, Player player, Location at) {
        registry.get(name).ifPresent(mine -> {
            try {
                RuleDispatcher.firePresence(trigger, mine, resetter.compile(mine), player, at);
            } catch (CompiledMine.CompileException ignored) {
                // A mine broken since the player entered has no rules to run.
            }
        });
    }
}
