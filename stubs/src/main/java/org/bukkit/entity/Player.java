// Stand-in: a player on the stand-in server; what is sent to them is printed as plain text.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class Player implements CommandSender, OfflinePlayer, Entity {

    private final String name;
    private final UUID id;
    private final Set<String> permissions = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory(() -> null);
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private boolean op;
    private boolean online = true;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView open;
    private List<Integer> buttons = List.of();

    public Player(String name, boolean op, Location location) {
        this.name = name;
        this.id = OfflinePlayer.offlineId(name);
        this.op = op;
        this.location = location;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public Set<String> getPermissions() { return permissions; }

    @Override
    public boolean hasPermission(String permission) {
        // An operator passes every check here, unlike Bukkit, where a permission whose default is
        // false is still denied to operators.
        return op || permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        standin.Console.print(message);
        List<Integer> found = standin.ChatButtons.buttons(message);
        if (!found.isEmpty()) buttons = found;
    }

    /** The callback numbers of the buttons in the last message sent to this player that had any. */
    public List<Integer> getChatButtons() {
        return buttons;
    }

    @Override
    public void sendActionBar(Component message) {
        standin.Console.print("[action bar] " + plain(message));
    }

    @Override
    public void showTitle(Title title) {
        standin.Console.print("[title] " + plain(title.title()) + " / " + plain(title.subtitle()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        standin.Console.print("[boss bar] " + plain(bar.name()) + " " + Math.round(bar.progress() * 100) + "%");
    }

    /**
     * Does nothing here, so a hidden bar is neither tracked nor printed.
     */
    @Override
    public void hideBossBar(BossBar bar) {
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        playSound(at, sound.getKey().getKey(), volume, pitch);
    }

    /**
     * The category is ignored in this stub.
     */
    public void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch) {
        playSound(at, sound, volume, pitch);
    }

    public void playSound(Location at, String sound, float volume, float pitch) {
        standin.Console.print("[sound] " + sound);
    }

    /**
     * Always US English here, unlike Bukkit, which reports the client's chosen language.
     */
    public Locale locale() {
        return Locale.US;
    }

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    /**
     * Always 1.62 blocks up here, while Bukkit's eye height changes with pose, such as sneaking or
     * swimming.
     */
    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    /** Walks to a place, as a move the listeners may cancel. */
    public boolean moveTo(Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to.clone());
        if (!event.callEvent()) return false;
        location = event.getTo().clone();
        return true;
    }

    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
        if (!event.callEvent()) return false;
        location = event.getTo().clone();
        return true;
    }

    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { this.gameMode = mode; }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        standin.Console.print("[effect] " + effect.getType().getKey().getKey() + " " + (effect.getAmplifier() + 1) + " for " + effect.getDuration() + " ticks");
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Map<PotionEffectType, PotionEffect> getActivePotionEffects() {
        return effects;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Adds 1 damage per point to the held item's damage component. */
    public void damageItemStack(EquipmentSlot slot, int amount) {
        ItemStack held = inventory.getItemInMainHand();
        if (held.getType().isAir() || held.getMaxStackSize() > 1) return;
        ItemMeta meta = held.getItemMeta();
        int damage = meta.getComponents().get("minecraft:damage") instanceof org.enginehub.linbus.tree.LinIntTag d ? d.value() : 0;
        meta.getComponents().put("minecraft:damage", org.enginehub.linbus.tree.LinIntTag.of(damage + amount));
        held.setItemMeta(meta);
    }

    public InventoryView openInventory(Inventory top) {
        open = new InventoryView(top, this);
        printOpenInventory();
        return open;
    }

    /** The open menu, or the player's own crafting grid when none is. */
    public InventoryView getOpenInventory() {
        return open != null ? open : new InventoryView(new Inventory(null, 5, Component.text("Crafting")), this);
    }

    public void closeInventory() {
        open = null;
    }

    /** Prints the open menu's title and every filled slot with the item's name and lore. */
    public void printOpenInventory() {
        if (open == null) return;
        Inventory top = open.getTopInventory();
        standin.Console.print("== " + plain(top.title()) + " ==");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            String title = meta.hasDisplayName() ? plain(meta.displayName()) : item.getType().getKey().getKey();
            String lore = meta.lore().stream().map(Player::plain).filter(l -> !l.isBlank()).collect(Collectors.joining(" | "));
            standin.Console.print("  " + slot + ": " + title + (lore.isEmpty() ? "" : " - " + lore));
        }
    }

    public boolean performCommand(String line) {
        return Bukkit.dispatchCommand(this, line);
    }

    /** The first non-air block along the player's view within range, or null. */
    public Block getTargetBlockExact(int range) {
        Location eye = getEyeLocation();
        Vector step = eye.getDirection().multiply(0.05);
        for (int i = 0; i <= range * 20; i++) {
            Block block = eye.getBlock();
            if (!block.getType().isAir()) return block;
            eye.add(step);
        }
        return null;
    }

    public void sendBlockDamage(Location at, float progress, int source) {
        standin.Console.print("[block damage] " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + " " + Math.round(progress * 100) + "%");
    }

    /**
     * The plugin is ignored and visibility is not tracked; showing a text display only prints its
     * text.
     */
    public void showEntity(Plugin plugin, Entity entity) {
        if (entity instanceof TextDisplay text) standin.Console.print("[text above block] " + plain(text.text()));
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public String toString() {
        return name;
    }
}
