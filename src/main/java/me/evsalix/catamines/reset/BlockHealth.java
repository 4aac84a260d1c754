/*
 * Counts hits on mine blocks and shows that progress to players. hit keeps a Damage per block
 * under its mine's name and sends crack stages to nearby players. show renders hits left as an
 * action bar, a boss bar or a floating text display, each hidden after SHOW_TICKS. Per player it
 * also keeps a break-speed modifier (setHardness) and a Digging entry that hitWithoutBreaking
 * starts and the digging callbacks end. reset drops one mine's damage, and clear removes
 * everything.
 */
package me.evsalix.catamines.reset;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.evsalix.catamines.lang.Lang;
import me.evsalix.catamines.lang.LegacyColors;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineSettings;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.runtime.MineState;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.SoundCategory;
import org.bukkit.SoundGroup;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.Nullable;

public final class BlockHealth {

    /**
     * Ticks a text display or boss bar stays up after its last update; each show restarts the
     * countdown.
     */
    private static final long SHOW_TICKS = 60L;
    /**
     * Compared squared in cracks, so the limit is 48² = 2304.
     */
    private static final double CRACK_DISTANCE = 48.0;
    private static final int BAR_LENGTH = 10;

    private final Plugin plugin;
    /**
     * Key of the single break-speed modifier added here, so it can be found and replaced.
     */
    private final NamespacedKey hardnessKey;

    // mine -> block -> damage
    private final Map<String, Map<MineState.Pos, Damage>> damage = new HashMap<>();

    /**
     * Text displays by block position, shared by every player who hits that block.
     */
    private final Map<MineState.Pos, Shown> texts = new HashMap<>();
    /**
     * One boss bar per player, whichever block they hit.
     */
    private final Map<UUID, Shown> bars = new HashMap<>();

    /**
     * type is what the hits were counted against; a hit with another type starts over at one.
     */
    private record Damage(String type, int hits, int maxHits) {
    }

    /**
     * Handles for one active display; remove undoes whichever are set and cancels the pending
     * hide.
     */
    private static final class Shown {
        @Nullable TextDisplay text;
        @Nullable BossBar bar;
        @Nullable Player barViewer;
        @Nullable BukkitTask hide;

        void remove() {
            if (hide != null) hide.cancel();
            if (text != null && text.isValid()) text.remove();
            if (bar != null && barViewer != null) barViewer.hideBossBar(bar);
        }
    }

    public BlockHealth(Plugin plugin) {
        this.plugin = plugin;
        this.hardnessKey = new NamespacedKey(plugin, "hardness");
    }

    /**
     * Absent means 1.0, with no modifier applied.
     */
    private final Map<UUID, Double> hardness = new HashMap<>();

    /**
     * Scales break speed by 1/value, returning early when nothing changes, with a missing entry
     * counting as 1.0. The old modifier is removed first so the key is never added twice. Example:
     * value 4 gives amount 1/4 - 1 = -0.75, and MULTIPLY_SCALAR_1 multiplies speed by 1 - 0.75 =
     * 0.25.
     */
    public void setHardness(Player player, double value) {
        Double current = hardness.get(player.getUniqueId());
        if (current == null ? value == 1.0 : current == value) return;

        AttributeInstance speed = player.getAttribute(Attribute.BLOCK_BREAK_SPEED);
        if (speed == null) return;

        speed.removeModifier(hardnessKey);
        if (value == 1.0) {
            hardness.remove(player.getUniqueId());
        } else {
            speed.addTransientModifier(new AttributeModifier(
                    hardnessKey, 1 / value - 1, AttributeModifier.Operation.MULTIPLY_SCALAR_1));
            hardness.put(player.getUniqueId(), value);
        }
    }

    /**
     * Removes the modifier whatever the cached value says.
     */
    public void clearHardness(Player player) {
        hardness.remove(player.getUniqueId());
        afterHit.remove(player.getUniqueId());
        AttributeInstance speed = player.getAttribute(Attribute.BLOCK_BREAK_SPEED);
        if (speed != null) speed.removeModifier(hardnessKey);
    }

    public void hitWithoutBreaking(Player player, Block block) {
        afterHit.put(player.getUniqueId(), new Digging(block));
    }

    /**
     * Runs per arm swing and stops tracking once the block has no recorded damage or the exact
     * target block within DIG_RANGE is another block.
     */
    public void swung(Player player) {
        Digging digging = afterHit.get(player.getUniqueId());
        if (digging == null) return;

        Block block = digging.block;
        if (damageAt(pos(block)) == null || !block.equals(player.getTargetBlockExact(DIG_RANGE))) {
            afterHit.remove(player.getUniqueId());
            return;
        }

        digging.swings++;
        // The first DIG_DELAY swings are silent, then every fourth plays: swings 6, 10, 14 and so
        // on.
        if (digging.swings > DIG_DELAY && (digging.swings - DIG_DELAY - 1) % 4 == 0) {
            SoundGroup sounds = block.getBlockData().getSoundGroup();
            // The block's own hit sound from its center, at (volume + 1) / 8 and half pitch;
            // volume 1.0 gives 0.25.
            player.playSound(block.getLocation().add(0.5, 0.5, 0.5), sounds.getHitSound(),
                    SoundCategory.BLOCKS, (sounds.getVolume() + 1) / 8, sounds.getPitch() * 0.5f);
        }
    }

    /**
     * Sets this block's plugin crack to 0 for this player only, under the same source id cracks
     * uses.
     */
    public void startedDigging(Player player, Block block) {
        afterHit.remove(player.getUniqueId());
        if (damageAt(pos(block)) != null) {
            player.sendBlockDamage(block.getLocation(), 0f, source(pos(block)));
        }
    }

    /**
     * Restores this player's crack at the recorded fraction, e.g. 2 of 5 hits gives 0.4.
     */
    public void stoppedDigging(Player player, Block block) {
        afterHit.remove(player.getUniqueId());
        Damage damage = damageAt(pos(block));
        if (damage != null) {
            player.sendBlockDamage(block.getLocation(), (float) damage.hits() / damage.maxHits(),
                    source(pos(block)));
        }
    }

    /**
     * Takes the boss bar down at once instead of waiting for its hide task.
     */
    public void broken(Player player) {
        afterHit.remove(player.getUniqueId());
        Shown shown = bars.remove(player.getUniqueId());
        if (shown != null) shown.remove();
    }

    private static final int DIG_DELAY = 5;
    private static final int DIG_RANGE = 16;

    /**
     * Set by hitWithoutBreaking; cleared by the other digging callbacks, clearHardness and failed
     * checks in swung.
     */
    private final Map<UUID, Digging> afterHit = new HashMap<>();

    private static final class Digging {
        final Block block;
        int swings;

        Digging(Block block) {
            this.block = block;
        }
    }

    /**
     * Searches every mine's map and returns the first match, so callers need no mine; null when
     * none has damage there.
     */
    private @Nullable Damage damageAt(MineState.Pos pos) {
        for (Map<MineState.Pos, Damage> blocks : damage.values()) {
            Damage damage = blocks.get(pos);
            if (damage != null) return damage;
        }
        return null;
    }

    /** Completed hits so far, clamped at {@code maxHits}. */
    public int hit(Mine mine, Block block, String type, int maxHits) {
        // Created on a mine's first hit; reset removes it whole.
        Map<MineState.Pos, Damage> blocks = damage.computeIfAbsent(mine.name(), name -> new HashMap<>());
        MineState.Pos pos = pos(block);
        Damage before = blocks.get(pos);
        int hits = (before != null && before.type().equals(type) ? before.hits() : 0) + 1;

        // With maxHits 3, hits 1 and 2 store a record and show cracks at 0.33 and 0.67; hit 3
        // removes it, clears cracks and text, and returns 3. A maxHits of 1 or less ends on the
        // first hit.
        if (hits >= maxHits) {
            blocks.remove(pos);
            forget(pos, block);
            return maxHits;
        }

        blocks.put(pos, new Damage(type, hits, maxHits));
        cracks(block, pos, (float) hits / maxHits);
        return hits;
    }

    /**
     * Unset style means TEXT, NONE shows nothing, and ACTIONBAR is a one-off message with no
     * tracked state.
     */
    public void show(Player player, Block block, int hitsLeft, int maxHits, MineSettings settings) {
        MineSettings.HitDisplay display = settings.hitDisplay() == null
                ? MineSettings.HitDisplay.TEXT : settings.hitDisplay();
        if (display == MineSettings.HitDisplay.NONE) return;

        Component text = text(player, hitsLeft, maxHits, settings.hitText());

        if (display == MineSettings.HitDisplay.ACTIONBAR) {
            player.sendActionBar(text);
            return;
        }

        if (display == MineSettings.HitDisplay.BOSSBAR) {
            Shown shown = bars.computeIfAbsent(player.getUniqueId(), id -> new Shown());
            // 3 of 12 hits left gives 0.25.
            float progress = Math.clamp((float) hitsLeft / maxHits, 0f, 1f);
            // Created once per player and then updated in place; barViewer is who it gets hidden
            // from.
            if (shown.bar == null) {
                shown.bar = BossBar.bossBar(text, progress, BossBar.Color.RED, BossBar.Overlay.PROGRESS);
                shown.barViewer = player;
                player.showBossBar(shown.bar);
            } else {
                shown.bar.name(text);
                shown.bar.progress(progress);
            }
            // The cleanup drops the entry only if it still holds this same Shown.
            hideLater(shown, () -> bars.remove(player.getUniqueId(), shown));
            return;
        }

        MineState.Pos pos = pos(block);
        Shown shown = texts.computeIfAbsent(pos, p -> new Shown());
        Location at = textLocation(block, player);
        // A removed or invalid display is replaced; a live one moves toward the current player and
        // gets the new text.
        if (shown.text == null || !shown.text.isValid()) {
            shown.text = block.getWorld().spawn(at, TextDisplay.class, spawned -> {
                // Not saved with the chunk and hidden from everyone until showEntity reveals it.
                spawned.setPersistent(false);
                spawned.setVisibleByDefault(false);
                spawned.setBillboard(Display.Billboard.CENTER);
                spawned.text(text);
            });
        } else {
            shown.text.teleport(at);
            shown.text.text(text);
        }
        player.showEntity(plugin, shown.text);
        // Any player's show on this block restarts the shared hide timer.
        hideLater(shown, () -> texts.remove(pos, shown));
    }

    /**
     * Positions in worlds that are not loaded are skipped, so their cracks and text are left as
     * they are.
     */
    public void reset(Mine mine) {
        Map<MineState.Pos, Damage> blocks = damage.remove(mine.name());
        if (blocks == null) return;
        for (MineState.Pos pos : blocks.keySet()) {
            World world = plugin.getServer().getWorld(pos.world());
            if (world != null) forget(pos, world.getBlockAt(pos.x(), pos.y(), pos.z()));
        }
    }

    public void clear() {
        texts.values().forEach(Shown::remove);
        texts.clear();
        bars.values().forEach(Shown::remove);
        bars.clear();
        damage.clear();
        plugin.getServer().getOnlinePlayers().forEach(this::clearHardness);
    }

    /**
     * Sets the crack to 0 for nearby players and removes the block's text display if any.
     */
    private void forget(MineState.Pos pos, Block block) {
        cracks(block, pos, 0f);
        Shown shown = texts.remove(pos);
        if (shown != null) shown.remove();
    }

    /**
     * Cancels an earlier hide so only the latest show counts, then after SHOW_TICKS removes the
     * display and runs forget to drop its map entry.
     */
    private void hideLater(Shown shown, Runnable forget) {
        if (shown.hide != null) shown.hide.cancel();
        shown.hide = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            shown.hide = null;
            shown.remove();
            forget.run();
        }, SHOW_TICKS);
    }

    private Component text(Player player, int hitsLeft, int maxHits, @Nullable String own) {
        TagResolver placeholders = TagResolver.resolver(
                Placeholder.unparsed("hp", String.valueOf(hitsLeft)),
                Placeholder.unparsed("max-hp", String.valueOf(maxHits)),
                Placeholder.component("bar", bar(hitsLeft, maxHits)));

        // Legacy color codes in the mine's own text are converted before parsing.
        return own != null
                ? Lang.get().parseSettingText(LegacyColors.toMiniMessage(own), player, placeholders)
                : Message.MINE_HIT.component(player, placeholders);
    }

    /**
     * length = min(maxHits, 10) squares, the filled share rounded up: 3 of 20 left gives ceil(1.5)
     * = 2 green and 8 gray, while 1 of 4 gives 1 green and 3 gray.
     */
    private static Component bar(int hitsLeft, int maxHits) {
        int length = Math.min(maxHits, BAR_LENGTH);
        int full = (int) Math.ceil((double) hitsLeft / maxHits * length);
        return Component.text()
                .append(Component.text("■".repeat(full), NamedTextColor.GREEN))
                .append(Component.text("■".repeat(length - full), NamedTextColor.DARK_GRAY))
                .build();
    }

    /**
     * 0.8 blocks from the block center toward the player's eyes, so the text sits on their side;
     * straight above when the eyes are at the center.
     */
    private static Location textLocation(Block block, Player player) {
        Location center = block.getLocation().add(0.5, 0.5, 0.5);
        Vector toPlayer = player.getEyeLocation().toVector().subtract(center.toVector());
        if (toPlayer.lengthSquared() < 1.0E-6) return center.add(0, 0.8, 0);
        return center.add(toPlayer.normalize().multiply(0.8));
    }

    private static void cracks(Block block, MineState.Pos pos, float progress) {
        Location location = block.getLocation();
        int source = source(pos);
        for (Player player : block.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(location) <= CRACK_DISTANCE * CRACK_DISTANCE) {
                player.sendBlockDamage(location, progress, source);
            }
        }
    }

    /**
     * Keeps the hash's low 30 bits and maps them to -1 down to -2^30, so the id is always negative
     * and is the same for a position each time, letting later packets replace earlier cracks.
     */
    private static int source(MineState.Pos pos) {
        return -1 - (pos.hashCode() & 0x3fffffff);
    }

    private static MineState.Pos pos(Block block) {
        return new MineState.Pos(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }
}
