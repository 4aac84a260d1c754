/*
 * Runs once per game tick over every registered mine: when the reset time (last reset or first
 * sighting plus the mine's timer) has passed it starts a timed reset, and otherwise it tracks the
 * whole seconds left to fire the warning rules and broadcasts for each threshold crossed. Timer
 * rules fire every 20 ticks. The countdown is redrawn when something changed or every 20 ticks,
 * and between redraws only the progress of bossbars already shown moves, every 2 ticks. Per-mine
 * state in four maps keyed by mine name carries this across ticks. start must be called to begin,
 * and stop hides the bossbars left behind.
 */
package me.evsalix.catamines.reset;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.evsalix.catamines.api.ResetCause;
import me.evsalix.catamines.model.MineSettings;
import me.evsalix.catamines.rules.RuleDispatcher;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.runtime.MineRegistry;
import me.evsalix.catamines.worldedit.CompiledMine;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Drives the mines every game tick: starts timed resets, fires warnings and timer rules, and shows the
 * countdown as action bar or bossbar to players near each mine.
 */
public final class ResetScheduler {

    private final Plugin plugin;
    private final MineRegistry registry;
    private final MineResetter resetter;

    /** When this scheduler first saw each mine (used when a mine has no recorded reset). */
    private final Map<String, Long> firstSeen = new ConcurrentHashMap<>();
    /** The last whole seconds until reset seen per mine, so each warning fires once. */
    private final Map<String, Long> lastSecondsLeft = new ConcurrentHashMap<>();
    /** The tick of each mine's last full countdown refresh. */
    private final Map<String, Long> lastCountdown = new ConcurrentHashMap<>();

    /** How often (in ticks) the countdown display is fully refreshed. */
    private static final long COUNTDOWN_REFRESH_TICKS = 20;

    /** How often (in ticks) the progress of bossbars already shown is updated between refreshes. */
    private static final long BOSSBAR_MOVE_TICKS = 2;

    /**
     * Only stores the collaborators; nothing runs until start is called.
     */
    public ResetScheduler(Plugin plugin, MineRegistry registry, MineResetter resetter) {
        this.plugin = plugin;
        this.registry = registry;
        this.resetter = resetter;
    }

    /**
     * Null whenever the tick is not scheduled.
     */
    private BukkitTask task;

    /** Starts the tick, running every game tick. */
    public void start() {
        // Cancelling first means calling start twice never leaves two timers ticking.
        stop();
        // Bukkit's runTaskTimer runs the tick on the main server thread, first after one tick and
        // then every tick.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    /** Cancels the tick and hides every countdown bossbar. */
    public void stop() {
        if (task != null) {
            task.cancel();
        }
        task = null;
        // Copied because hideBossBars removes entries from bossBars, which would break a live
        // iteration over its keys.
        for (String mine : List.copyOf(bossBars.keySet())) {
            hideBossBars(mine);
        }
    }

    /**
     * Never reset, not even by stop, so the comparisons with lastCountdown stay consistent across
     * restarts.
     */
    private long ticks;

    private void tick() {
        long now = System.currentTimeMillis();
        ticks++;
        for (Mine mine : registry.all()) {
            boolean changed = false;
            // A mine mid-reset skips the due check and the warnings but still gets timer rules and
            // its countdown.
            if (!mine.isResetting()) {
                OptionalLong next = nextReset(mine, now);
                if (next.isPresent() && now >= next.getAsLong()) {
                    // Forgetting the step makes the next warn call see no previous value, so the
                    // restart after this reset fires nothing on its first step.
                    lastSecondsLeft.remove(mine.name());
                    // The tick does not wait for the reset, and a failed reset's exception is
                    // discarded here.
                    resetter.reset(mine, ResetCause.TIMER).exceptionally(e -> null);
                    changed = true;
                } else {
                    changed = warn(mine, now);
                }
            }

            // Timer rules fire once per second; the countdown is redrawn when something changed or once per
            // refresh interval.
            if (ticks % COUNTDOWN_REFRESH_TICKS == 0) {
                // The quotient counts whole seconds of ticking, e.g. tick 60 gives second 3.
                timer(mine, ticks / COUNTDOWN_REFRESH_TICKS);
            }
            Long lastBar = lastCountdown.get(mine.name());
            // Example: drawn at tick 40, at tick 55 only 15 ticks have passed, so the redraw is
            // skipped; at tick 60 it happens.
            if (!changed && lastBar != null && ticks - lastBar < COUNTDOWN_REFRESH_TICKS) {
                // Between refreshes only the progress of the bossbars already shown moves.
                if (ticks % BOSSBAR_MOVE_TICKS == 0) {
                    moveBossBars(mine, now);
                }
                continue;
            }
            lastCountdown.put(mine.name(), ticks);
            showCountdown(mine);
        }
        // The loop above only visits registered mines, so bars of removed mines are swept here
        // once per refresh interval.
        if (ticks % COUNTDOWN_REFRESH_TICKS == 0) {
            // Drop the bossbars of mines no longer in the registry.
            for (String name : List.copyOf(bossBars.keySet())) {
                if (registry.get(name).isEmpty()) {
                    hideBossBars(name);
                }
            }
        }
    }

    /**
     * Tracks the seconds left and fires the warnings crossed since the last step. Returns whether the
     * countdown display should be refreshed.
     */
    private boolean warn(Mine mine, long now) {
        // The comparisons below use the whole seconds from secondsUntilReset, rounded up.
        OptionalLong left = secondsUntilReset(mine, now);
        if (left.isEmpty()) {
            // No timer any more: forgetting the last step counts as a change.
            return lastSecondsLeft.remove(mine.name()) != null;
        }
        Long previous = lastSecondsLeft.get(mine.name());
        if (previous != null && previous == left.getAsLong()) {
            return false;
        }
        lastSecondsLeft.put(mine.name(), left.getAsLong());
        // The first step seen is only recorded; nothing was crossed yet.
        if (previous == null) {
            return true;
        }
        // Within a second of a reset the seconds read 0. Example: timer 300 s, previous 0 and now
        // 299, so previous becomes 300 and the range below covers 299 only.
        if (previous == 0L && left.getAsLong() > 0) {
            // The countdown restarted after a reset: treat it as starting from the full timer.
            previous = mine.definition().reset().timer().toSeconds();
            // Left at or above the full timer means no threshold was crossed.
            if (previous <= left.getAsLong()) {
                return true;
            }
        } else if (previous < left.getAsLong()) {
            // The countdown went up: no warnings.
            return true;
        }
        // No warnings right after a reset.
        if (now - mine.state().lastReset() < 1000L) {
            return true;
        }
        CompiledMine compiled = compiled(mine);
        if (compiled != null) {
            // Warning rules for every time crossed since the last step, highest first.
            for (long seconds : compiled.rules().warningSeconds()
                    .subSet(left.getAsLong(), previous).reversed()) {
                RuleDispatcher.fireWarning(mine, compiled, seconds);
            }
            MineSettings settings = compiled.definition().settings();
            // Broadcast only when warnings are on AND there are times to warn at.
            if (!MineSettings.on(settings.warnings()) || settings.warningTimes() == null) {
                return true;
            }
            // The TreeSet sorts the times and merges durations that truncate to the same whole
            // second.
            SortedSet<Long> times = new TreeSet<>();
            settings.warningTimes().forEach(time -> times.add(time.toSeconds()));
            for (long seconds : times.subSet(left.getAsLong(), previous).reversed()) {
                Broadcasts.warning(mine, compiled, seconds);
            }
        }
        return true;
    }

    /** Fires the timer rules for this mine, once per second. */
    private void timer(Mine mine, long second) {
        CompiledMine compiled = compiled(mine);
        // Without a compiled mine or any timer rule nothing is dispatched.
        if (compiled == null || !compiled.rules().has("timer")) {
            return;
        }
        RuleDispatcher.fireTimer(mine, compiled, second);
    }

    /** Shows the countdown as action bar or bossbar to the players near the mine. */
    private void showCountdown(Mine mine) {
        CompiledMine compiled = compiled(mine);
        // Reads its own clock rather than the tick's value.
        long now = System.currentTimeMillis();
        OptionalLong left = secondsUntilReset(mine, now);
        // The display mode, or none without a compiled mine or a timer.
        MineSettings.Countdown mode = compiled == null || left.isEmpty() ? null : compiled.definition().settings().countdown();
        // Bossbars are hidden whenever they aren't the active mode.
        if (mode != MineSettings.Countdown.BOSSBAR) {
            // This also covers a null mode, so a mine that lost its timer or fails to compile
            // loses its bars.
            hideBossBars(mine.name());
        }
        if (mode == MineSettings.Countdown.ACTIONBAR) {
            Broadcasts.forPlayersNear(compiled, player ->
                    player.sendActionBar(Broadcasts.countdown(mine, compiled, player, left.getAsLong())));
        } else if (mode == MineSettings.Countdown.BOSSBAR) {
            // Computed once and shared by every viewer's bar.
            float progress = progress(mine, now, left.getAsLong());
            Map<UUID, BossBar> bars = bossBars.computeIfAbsent(mine.name(), k -> new HashMap<>());
            Set<UUID> near = new HashSet<>();
            Broadcasts.forPlayersNear(compiled, player -> {
                near.add(player.getUniqueId());
                Component text = Broadcasts.countdown(mine, compiled, player, left.getAsLong());
                // A bar is made on a player's first sighting; later passes reuse it, so the text
                // and progress are set again on the next lines.
                BossBar bar = bars.computeIfAbsent(player.getUniqueId(),
                    k -> BossBar.bossBar(text, progress, BossBar.Color.GREEN, BossBar.Overlay.PROGRESS));
                bar.name(text);
                bar.progress(progress);
                player.showBossBar(bar);
            });
            // Players no longer near lose their bar.
            Iterator<Map.Entry<UUID, BossBar>> it = bars.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, BossBar> entry = it.next();
                if (!near.contains(entry.getKey())) {
                    hide(entry.getKey(), entry.getValue());
                    it.remove();
                }
            }
        }
    }

    /** Updates only the progress of the bossbars already shown for this mine. */
    private void moveBossBars(Mine mine, long now) {
        Map<UUID, BossBar> bars = bossBars.get(mine.name());
        // Nothing is created here; bars only appear through showCountdown.
        if (bars == null || bars.isEmpty()) {
            return;
        }
        OptionalLong left = secondsUntilReset(mine, now);
        // The bars are left as they are; the next full refresh hides them, since the mode is then
        // null.
        if (left.isEmpty()) {
            return;
        }
        float progress = progress(mine, now, left.getAsLong());
        bars.values().forEach(bar -> bar.progress(progress));
    }

    /** 1.0 just after a reset, counting down linearly to 0 at the reset. */
    private float progress(Mine mine, long now, long secondsLeft) {
        Duration timer = mine.definition().reset().timer();
        OptionalLong next = nextReset(mine, now);
        // A missing or zero timer would otherwise divide by zero or have no reset time.
        if (secondsLeft == 0 || timer == null || timer.isZero() || next.isEmpty()) {
            return 0f;
        }
        // Example: timer 300 s (300000 ms) with 150000 ms left gives 0.5; an overdue reset gives a
        // negative ratio clamped to 0.
        return Math.clamp((float) (next.getAsLong() - now) / timer.toMillis(), 0f, 1f);
    }

    /** Removes one mine's countdown bossbars from every viewer. */
    private void hideBossBars(String mine) {
        // Removed before hiding, so the mine's entry is gone even if no viewer is online.
        Map<UUID, BossBar> bars = bossBars.remove(mine);
        if (bars != null) {
            bars.forEach(ResetScheduler::hide);
        }
    }

    private static void hide(UUID viewer, BossBar bar) {
        // Offline players resolve to null and are skipped.
        Player player = Bukkit.getPlayer(viewer);
        if (player != null) {
            player.hideBossBar(bar);
        }
    }

    /** One countdown bossbar per player per mine. */
    private final Map<String, Map<UUID, BossBar>> bossBars = new HashMap<>();

    /** The compiled mine from the resetter, or null if the mine can't be compiled. */
    private CompiledMine compiled(Mine mine) {
        try {
            return resetter.compile(mine);
        } catch (CompiledMine.CompileException ignored) {
            // Callers treat null as no rules and no countdown for that mine.
            return null;
        }
    }

    /** Seconds remaining before the next reset, or empty if this mine never resets on a timer. */
    public OptionalLong secondsUntilReset(Mine mine, long now) {
        OptionalLong next = nextReset(mine, now);
        if (next.isEmpty()) {
            return next;
        }
        // Within a second of a reset the countdown reads zero.
        if (now - mine.state().lastReset() < 1000L) {
            return OptionalLong.of(0L);
        }
        // An overdue reset clamps to 0 instead of going negative.
        long millis = Math.max(0L, next.getAsLong() - now);
        // Example: 1500 ms gives (1500 + 999) / 1000 = 2, 1000 ms gives 1 and 0 ms gives 0.
        return OptionalLong.of((millis + 999L) / 1000L); // round up
    }

    /** The instant of the next scheduled reset (ms), or empty for a mine without a timer. */
    public OptionalLong nextReset(Mine mine, long now) {
        Duration timer = mine.definition().reset().timer();
        if (timer == null) {
            return OptionalLong.empty(); // mines without a timer never reset on their own
        }
        long last = mine.state().lastReset();
        // A lastReset of 0 marks a mine that has never been reset.
        if (last == 0L) {
            // Never reset yet: count from when this scheduler first saw the mine.
            last = firstSeen.computeIfAbsent(mine.name(), n -> now);
        }
        return OptionalLong.of(last + timer.toMillis());
    }
}
