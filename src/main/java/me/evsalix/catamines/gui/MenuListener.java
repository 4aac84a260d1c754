/*
 * Wires the GUI to Bukkit events: clicks in a menu's inventory go to that menu (and clicks on the
 * player's own items to the open menu), every click and drag while a menu is on top is cancelled
 * so no item leaves or enters it, chat lines answer a pending ChatInput prompt, and a quitting
 * player's prompt is forgotten. Live menus are redrawn once a second while open; a closed menu is
 * simply no longer on top, so it stops being redrawn.
 */
package me.evsalix.catamines.gui;

import io.papermc.paper.event.player.AsyncChatEvent;

import me.evsalix.catamines.CataMines;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Passes inventory clicks and chat answers on to the GUI. */
public final class MenuListener implements Listener {

    /** How often live menus are redrawn: once a second. */
    private static final long LIVE_TICKS = 20L;

    private final CataMines plugin;

    public MenuListener(CataMines plugin) {
        this.plugin = plugin;
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (player.getOpenInventory().getTopInventory().getHolder() instanceof Menu menu && menu.isLive()) {
                    menu.refresh();
                }
            }
        }, LIVE_TICKS, LIVE_TICKS);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        event.setCancelled(true);
        if (event.getClickedInventory() == null) return;
        if (event.getClickedInventory() == event.getView().getTopInventory()) {
            menu.click(event.getSlot(), event.getClick());
        } else if (event.getCurrentItem() != null) {
            menu.clickOwnItem(event.getCurrentItem(), event.getClick());
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Menu) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        String line = PlainTextComponentSerializer.plainText().serialize(event.message());
        // An answer to a prompt is kept out of the public chat.
        if (ChatInput.answer(plugin, event.getPlayer(), line)) event.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        ChatInput.forget(event.getPlayer());
    }
}
