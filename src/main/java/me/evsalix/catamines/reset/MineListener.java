/*
 * Maps block events to the mine and reset step that own the block, and drives hardness, break
 * rules, custom drops, block counting and resets from them. A break passes through
 * checkRequirements at HIGH, which can cancel it or absorb it as a hardness hit, then runRules at
 * HIGHEST, which fires break rules and rolls custom drops. At MONITOR, countBlocks lowers the
 * remaining count and may start a reset, and moveDrops later reroutes the natural drops.
 * cachedEvent and cachedHit let these handlers share one lookup per event, and lastBrokenAt and
 * lastBrokenHit carry countBlocks' lookup on to moveDrops. A task runs every tick to set each
 * player's hardness for the block under their cursor, and blocks players placed are recorded in
 * mine state and never treated as mine blocks.
 */
package me.evsalix.catamines.reset;

import com.sk89q.worldedit.bukkit.BukkitAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import me.evsalix.catamines.api.ResetCause;
import me.evsalix.catamines.engine.ResetPlan;
import me.evsalix.catamines.engine.rules.RuleEvaluator;
import me.evsalix.catamines.lang.Lang;
import me.evsalix.catamines.model.MineSettings;
import me.evsalix.catamines.rules.CompiledRules;
import me.evsalix.catamines.rules.RuleDispatcher;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.runtime.MineRegistry;
import me.evsalix.catamines.runtime.MineState;
import me.evsalix.catamines.worldedit.BlockMatcher;
import me.evsalix.catamines.worldedit.CompiledMine;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public final class MineListener implements Listener {

    /** Permission that skips the break requirements. */
    public static final String BYPASS_REQUIREMENTS = "catamines-admin.bypass";

    private final Plugin plugin;
    private final MineRegistry registry;
    private final MineResetter resetter;
    private final BlockHealth blockHealth;
    /** One-event cache so the find() cascade runs once, not 3x per break. */
    private @Nullable BlockBreakEvent cachedEvent;
    /**
     * A null here is also a cached result ("no mine"): the check is on event identity, so a miss
     * is not searched again for the same event.
     */
    private @Nullable Hit cachedHit;
    /** Location and hit of the last counted break, reused by moveDrops for
     *  the same block. */
    private @Nullable Location lastBrokenAt;
    /**
     * Null when the last counted break was outside every mine; moveDrops then returns without
     * searching again.
     */
    private @Nullable Hit lastBrokenHit;

    public MineListener(Plugin plugin, MineRegistry registry, MineResetter resetter,
                        BlockHealth blockHealth) {
        this.plugin = plugin;
        this.registry = registry;
        this.resetter = resetter;
        this.blockHealth = blockHealth;
        // Delay 1 and period 1, so lookAround runs every tick from construction on; each
        // constructed listener starts its own poll.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::lookAround, 1L, 1L);
    }

    /** A block inside a mine: which mine, and which place step owns it. */
    private record Hit(Mine mine, CompiledMine compiled, ResetPlan.StepRef step,
                       @Nullable CompiledRules.Entry entry) {}

    /**
     * Break requirements, checked at HIGH: a failed one cancels the break
     * and sends the mine's deny message.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void checkRequirements(BlockBreakEvent event) {
        // Fills the per-event cache that runRules and countBlocks reuse for this same event.
        var hit = find(event);
        if (hit == null) return;
        var player = event.getPlayer();
        // Requirements apply only when the list is non-empty and the player lacks the bypass
        // permission; bypassing players go straight to the hit count.
        if (!hit.compiled().breakRequires().isEmpty()
                && !player.hasPermission(BYPASS_REQUIREMENTS)) {
            var ctx = RuleDispatcher.blockContext(event, hit.mine(), hit.compiled(),
                    hit.step().variant());
            for (var req : hit.compiled().breakRequires()) {
                // The first failing requirement decides and later ones are not tested; once
                // cancelled, the ignoreCancelled handlers at HIGHEST and MONITOR skip the break,
                // so no rules, drops or count follow.
                if (!req.test(ctx, ctx.triggerTarget())) {
                    event.setCancelled(true);
                    String deny = hit.compiled().definition().settings().activeBreakDenied();
                    // A null deny text cancels silently.
                    if (deny != null) {
                        player.sendMessage(Lang.get().parseSettingText(
                                ctx.resolveText(deny, ctx.triggerTarget()), player));
                    }
                    return;
                }
            }
        }
        // Reached only when every requirement passed or was bypassed.
        countHit(event, hit);
    }

    /** A hardened block absorbs breaks; only the last one mines through. */
    private void countHit(BlockBreakEvent event, Hit hit) {
        var entry = hit.entry();
        // Creative breaks instantly and takes no hits.
        var player = event.getPlayer();
        // No entry, or hits of 0 or 1, means a normal single-break block.
        if (entry == null || entry.hits() <= 1
                || player.getGameMode() == GameMode.CREATIVE) return;
        var block = event.getBlock();
        int maxHits = entry.hits();
        // The returned count is compared to the entry's hits; with maxHits 3, a count of 2
        // cancels and shows 1 of 3 left, while a count of 3 lets the break through.
        int hits = blockHealth.hit(hit.mine(), block,
                BukkitAdapter.asBlockType(block.getType()).id(), maxHits);
        if (hits >= maxHits) {
            // Not cancelled here, so runRules and countBlocks still see this break.
            blockHealth.broken(player);
            return;
        }

        // Absorbed hit: the block stays.
        event.setCancelled(true);
        blockHealth.hitWithoutBreaking(player, block);
        // Wear the tool for the absorbed hit.
        player.damageItemStack(EquipmentSlot.HAND, 1);
        // Hit rules get the count and maxHits, so they can react to progress before the block
        // breaks.
        RuleDispatcher.fireHit(event, hit.mine(), hit.compiled(), hit.step(), entry, hits, maxHits);
        // Shown value is hits left, maxHits minus the count.
        blockHealth.show(player, block, maxHits - hits, maxHits,
                hit.compiled().definition().settings());
    }

    /** Sets the digging player's hardness for the block being damaged. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDig(BlockDamageEvent event) {
        var player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE) return; // breaks instantly
        var block = event.getBlock();
        // BlockDamageEvent is not a break event, so this lookup bypasses the per-event cache.
        var hit = find(block.getLocation(), BlockMatcher.Seen.of(block));
        // Blocks outside a mine get hardness 1.
        double hardness = hit != null && hit.entry() != null
                ? hit.entry().hardness() : 1;
        // Set even outside mines (to 1), so hardness from a previous mine block does not carry
        // over.
        blockHealth.setHardness(player, hardness);
        // Only mine blocks start digging tracking, while onDigAbort stops tracking for any block.
        if (hit != null) blockHealth.startedDigging(player, block);
    }
    @EventHandler public void onDigAbort(org.bukkit.event.block.BlockDamageAbortEvent e) {
        blockHealth.stoppedDigging(e.getPlayer(), e.getBlock());
    }
    @EventHandler(ignoreCancelled = true) public void onSwing(org.bukkit.event.player.PlayerAnimationEvent e) {
        if (e.getAnimationType() == org.bukkit.event.player.PlayerAnimationType.ARM_SWING)
            blockHealth.swung(e.getPlayer());
    }

    /** The block each player last looked at: only a change updates their
     *  hardness. */
    private final Map<java.util.UUID, Block> lookedAt = new HashMap<>();
    /** The type of that block, so a block changing under a still cursor is
     *  noticed too. */
    private final Map<java.util.UUID, Material> lookedAtType = new HashMap<>();

    /**
     * Polls each player's looked-at block every tick and sets their hardness
     * for it. Does nothing while no mine has hardness.
     */
    private void lookAround() {
        // When no mine has hardness, players still listed in lookedAt are reset to default;
        // offline ones are dropped by the null filter, and both maps are emptied.
        if (!anyHardness()) {
            // No mine has hardness: clear what earlier ticks set.
            if (!lookedAt.isEmpty()) {
                lookedAt.keySet().stream().map(org.bukkit.Bukkit::getPlayer)
                        .filter(java.util.Objects::nonNull)
                        .forEach(blockHealth::clearHardness);
                lookedAt.clear();
                lookedAtType.clear();
            }
            return;
        }
        for (var player : org.bukkit.Bukkit.getOnlinePlayers()) {
            var mode = player.getGameMode();
            // Creative and spectator players are skipped and their stored entry is left as it was.
            if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) continue;
            var range = player.getAttribute(
                    org.bukkit.attribute.Attribute.BLOCK_INTERACTION_RANGE);
            // Range is rounded up, so 4.5 gives 5; with no attribute the range is 5.
            var block = player.getTargetBlockExact(
                    range == null ? 5 : (int) Math.ceil(range.getValue()));
            var id = player.getUniqueId();
            // Same block, same type: nothing to do.
            if (java.util.Objects.equals(block, lookedAt.get(id))
                    && (block == null || block.getType() == lookedAtType.get(id))) continue;
            // Reached only when the targeted block or its type changed; a null target (nothing in
            // range) is stored too, so looking back at a block later counts as a change.
            lookedAt.put(id, block);
            lookedAtType.put(id, block == null ? null : block.getType());
            var hit = block == null ? null : find(block.getLocation(), BlockMatcher.Seen.of(block));
            // Non-mine blocks and mine blocks without an entry get hardness 1.
            blockHealth.setHardness(player, hit != null && hit.entry() != null
                    ? hit.entry().hardness() : 1);
        }
    }

    /** Does any mine compile with a hardness entry at all? */
    private boolean anyHardness() {
        for (var mine : registry.all()) {
            try {
                // Compiling can throw per mine, so one broken mine does not stop the search.
                if (resetter.compile(mine).rules().hasHardness()) return true;
            } catch (CompiledMine.CompileException ignored) {
                // Mines that fail to compile are skipped.
            }
        }
        return false;
    }

    /**
     * Dropping both map entries makes a returning player's next tick look the block up afresh.
     */
    @EventHandler public void onQuit(org.bukkit.event.player.PlayerQuitEvent e) {
        blockHealth.clearHardness(e.getPlayer());
        lookedAt.remove(e.getPlayer().getUniqueId());
        lookedAtType.remove(e.getPlayer().getUniqueId());
    }
    @EventHandler public void onJoin(org.bukkit.event.player.PlayerJoinEvent e) {
        // Resets hardness on join as well as on quit.
        blockHealth.clearHardness(e.getPlayer());
    }

    /** Break rules, run after the HIGH listeners; custom drops follow unless
     *  the break got cancelled. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void runRules(BlockBreakEvent event) {
        // Reuses the hit checkRequirements computed for this same event.
        var hit = find(event);
        if (hit == null) return;
        // Other plugins may veto through the API event.
        if (!new me.evsalix.catamines.api.event.CataMineBlockBreakEvent(
                event.getPlayer(), hit.mine(), hit.step().variant(), event).callEvent()) return;
        // The boolean from fireBreak gates custom drops, and a cancel by the rules themselves also
        // blocks them.
        boolean own = RuleDispatcher.fireBreak(event, hit.mine(), hit.compiled(), hit.step(),
                hit.entry());
        if (own && !event.isCancelled()) customDrops(event, hit);
    }

    /** Rolls the hit block's custom drops and hands them out a tick later. */
    private void customDrops(BlockBreakEvent event, Hit hit) {
        Block block = event.getBlock();
        // With no entry or no drop table only vanilla drops happen.
        var drops = hit.entry() == null ? null : hit.entry().drops();
        var player = event.getPlayer();
        if (drops == null || player.getGameMode() == GameMode.CREATIVE) return;
        // Vanilla drops are turned off before rolling, so a replace table that rolls nothing
        // leaves the block dropping nothing.
        if (drops.replace()) event.setDropItems(false);
        var ctx = RuleDispatcher.blockContext(event, hit.mine(), hit.compiled(),
                hit.step().variant());
        // Level is 0 when the held item has no Fortune.
        int fortune = player.getInventory().getItemInMainHand()
                .getEnchantmentLevel(Enchantment.FORTUNE);
        var rolled = drops.roll(ctx, fortune, ThreadLocalRandom.current());
        if (rolled.isEmpty()) return;
        boolean needsRoom = hit.compiled().definition().settings()
                .dropsTo() == MineSettings.DropsTo.INVENTORY;
        // Captured now, before the break applies; a tick later an unchanged type means the break
        // did not go through, or the same type was put back, and nothing is handed out.
        Material before = block.getType();
        org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
            // Only drop if the block was actually broken.
            if (block.getType() == before) return;
            // Centre of the block, so drops spawn inside it rather than at its corner.
            Location at = block.getLocation().add(0.5, 0.5, 0.5);
            for (var stack : rolled.stream().flatMap(r -> r.stacks().stream()).toList()) {
                // Inventory mode only works while the player is online; otherwise, and in other
                // modes, every stack is dropped in the world, and addItem's leftovers are spilled
                // at the block.
                if (needsRoom && player.isOnline()) {
                    var spill = player.getInventory().addItem(stack);
                    spill.values().forEach(i -> block.getWorld().dropItemNaturally(at, i));
                } else {
                    block.getWorld().dropItemNaturally(at, stack);
                }
            }
            // Drop rules see the rolled item and amount.
            for (var r : rolled) {
                if (!r.item().rules().isEmpty()) {
                    // Runs once per rolled result after the items are handed out, with the item
                    // and amount added to the context.
                    RuleEvaluator.run(r.item().rules(), ctx.withExtra(Map.of(
                            "drop.item", r.item().source().item(),
                            "drop.amount", String.valueOf(r.amount()))));
                }
            }
        });
    }

    /**
     * Counts a mined block. MONITOR, so cancelled breaks don't count.
     * {@code remaining} rules fire after the count, then the reset runs if
     * the mine's remaining threshold is reached.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void countBlocks(BlockBreakEvent event) {
        // A placed block is removed from placed tracking and skipped before lastBrokenAt is
        // updated, so lastBrokenAt still holds the previous break.
        if (forgetPlaced(event.getBlock())) return; // a placed block is not mined
        var hit = find(event);
        // Kept for moveDrops, which runs after this for the same block.
        lastBrokenAt = event.getBlock().getLocation();
        // Stored even when null, so moveDrops knows this location has no mine.
        lastBrokenHit = hit;
        if (hit == null) return;
        var mine = hit.mine();
        long before = mine.state().remainingBlocks();
        double beforePercent = mine.state().remainingPercent();
        // blockBroken lowers the count and returns the new remaining value; percentages are read
        // before and after it for the remaining rules.
        long after = mine.state().blockBroken();
        double afterPercent = mine.state().remainingPercent();
        if (hit.compiled().rules().has("remaining"))
            RuleDispatcher.fireRemaining(event, mine, hit.compiled(),
                    before, beforePercent, after, afterPercent);
        // before > 0 keeps an already empty mine from resetting on every break.
        var at = mine.definition().reset().remaining();
        // A mine already at 0 would otherwise meet a threshold on every further break; the
        // exceptionally handler turns a failed reset into null so nothing is reported here.
        if (at != null && before > 0 && at.reached(after, afterPercent))
            resetter.reset(mine, ResetCause.REMAINING).exceptionally(t -> null);
    }

    /**
     * Moves a mine block's natural drops into the player's inventory when the
     * mine drops to the inventory; what doesn't fit stays dropped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void moveDrops(BlockDropItemEvent event) {
        // Drop events follow the break for the same block, so the location usually matches
        // lastBrokenAt; otherwise the event's block state is used, which holds the block as it was
        // before it broke.
        var at = event.getBlock().getLocation();
        // Reuse the hit countBlocks stored for this block, else match the
        // broken block's state.
        var hit = at.equals(lastBrokenAt)
                ? lastBrokenHit
                : find(at, BlockMatcher.Seen.of(event.getBlockState()));
        // Outside a mine, or in a mine that doesn't drop to the inventory, drops are left alone.
        if (hit == null) return;
        if (hit.compiled().definition().settings().dropsTo()
                != MineSettings.DropsTo.INVENTORY) return;
        var player = event.getPlayer();
        var iterator = event.getItems().iterator();
        while (iterator.hasNext()) {
            var item = iterator.next();
            // What doesn't fit stays as the dropped item.
            var leftover = player.getInventory().addItem(item.getItemStack());
            // A fully stored stack removes the dropped item; addItem with one stack returns at
            // most one leftover, which replaces the dropped item's stack.
            if (leftover.isEmpty()) iterator.remove();
            else item.setItemStack(leftover.values().iterator().next());
        }
    }

    /** The broken block's find, computed once per event across the
     *  listeners that all want it. */
    private @Nullable Hit find(BlockBreakEvent event) {
        // Identity check: Bukkit passes the same event object to every handler, so each later
        // handler gets the cached result.
        if (event != cachedEvent) {
            cachedEvent = event;
            cachedHit = find(event.getBlock().getLocation(), BlockMatcher.Seen.of(event.getBlock()));
        }
        return cachedHit;
    }

    /**
     * Forgets a player-placed block that is being broken. True if it was
     * one, so it isn't counted as mined.
     */
    private boolean forgetPlaced(Block broken) {
        // Converted to the same type id onPlace stores, so a block whose type changed since
        // placement is not matched as placed.
        String type = BukkitAdapter.asBlockType(broken.getType()).id();
        for (var mine : registry.all()) {
            if (isPlaced(mine, broken.getLocation(), type)) {
                // Only the first mine that holds the position as placed forgets it.
                mine.state().unplaced(pos(broken.getLocation()));
                return true;
            }
        }
        return false;
    }

    /** Which mine's current plan owns the block at a location, and the step
     *  that answers for it. */
    private @Nullable Hit find(Location at, BlockMatcher.Seen block) {
        // The loop follows registry.all() order, and the first mine with a matching step wins.
        String type = block.type();
        for (var mine : registry.all()) {
            CompiledMine compiled;
            try {
                compiled = resetter.compile(mine);
            } catch (CompiledMine.CompileException ignored) {
                continue; // mines that fail to compile are skipped
            }
            // A block a player placed is never a mine block.
            if (isPlaced(mine, at, type)) return null;
            // A placed block above ends the whole search, not just this mine. A step matches only
            // if one of its regions contains the location and its rules could have placed the seen
            // block.
            ResetPlan.StepRef step = mine.currentPlan().sourceOf(
                    compiled.definition(),
                    id -> {
                        var r = compiled.regions().get(id);
                        return r != null && r.contains(at);
                    },
                    // Only steps whose rules could have placed this block count.
                    ref -> compiled.rules().couldPlace(ref, block)).orElse(null);
            // The entry may be null when the step matched but has no entry for this block; callers
            // treat that as hardness 1 with no drops.
            if (step != null)
                return new Hit(mine, compiled, step, compiled.rules().entry(step, block));
        }
        return null;
    }

    /** Place rules for blocks placed inside a mine. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void runPlaceRules(BlockPlaceEvent event) {
        // Uses the compiled mine's bounds, not its plan, so place rules fire anywhere inside the
        // mine whatever is placed.
        var mine = mineAt(event.getBlockPlaced().getLocation());
        if (mine != null && mine.compiled().rules().has("place"))
            RuleDispatcher.firePlace(event, mine.mine(), mine.compiled());
    }

    /** Records blocks players place inside a mine, unless
     *  track-placed-blocks is off. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Tracking defaults to on when the key is absent from the config.
        if (!plugin.getConfig().getBoolean("track-placed-blocks", true)) return;
        var mine = mineAt(event.getBlockPlaced().getLocation());
        if (mine == null) return;

        // A multi-place covers every block it placed.
        List<Block> blocks = event instanceof BlockMultiPlaceEvent m
                ? m.getReplacedBlockStates().stream().map(BlockState::getBlock).toList()
                : List.of(event.getBlockPlaced());
        // getBlock on each replaced state gives the live block, so the type recorded is the one
        // just placed; air is skipped.
        for (var block : blocks) {
            if (block.getType().isAir()) continue;
            mine.mine().state().placed(pos(block.getLocation()),
                    BukkitAdapter.asBlockType(block.getType()).id());
        }
    }

    private record MineAt(Mine mine, CompiledMine compiled) {}

    /**
     * First mine whose compiled bounds contain the location, in registry order; mines that fail to
     * compile never match.
     */
    private @Nullable MineAt mineAt(Location at) {
        for (var mine : registry.all()) {
            try {
                var compiled = resetter.compile(mine);
                if (compiled.contains(at)) return new MineAt(mine, compiled);
            } catch (CompiledMine.CompileException ignored) {
                // Mines that fail to compile are skipped.
            }
        }
        return null;
    }

    /**
     * Keyed by world name and block coordinates, so positions in different worlds never collide.
     */
    private static MineState.Pos pos(Location at) {
        return new MineState.Pos(at.getWorld().getName(),
                at.getBlockX(), at.getBlockY(), at.getBlockZ());
    }

    private static boolean isPlaced(Mine mine, Location at, String block) {
        return mine.state().isPlaced(pos(at), block);
    }

    @EventHandler public void onWorldLoad(WorldLoadEvent event) {
        // Clears the resetter's cache on every world load, whichever world it is.
        resetter.clearCache();
    }
}
