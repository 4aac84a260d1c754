/*
 * Schedules delayed continuations of rules on the Bukkit scheduler and keeps each pending task in
 * a set so they can all be cancelled together. Each task removes itself from the set when it
 * fires, and it runs its continuation only if its context still holds. Past a fixed cap, new
 * delays are dropped with a single warning until cancelAll resets the guard.
 */
package me.evsalix.catamines.rules;

import java.util.HashSet;
import java.util.Set;

import me.evsalix.catamines.CataMines;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Owner of the rule {@code delay} tasks. Warns once when the waiting set balloons, the
 * signature of a rule that calls itself with a delay.
 */
public final class RuleTasks {

    /** Soft guard against a delayed rule that calls itself and queues up forever. */
    private static final int MAX_WAITING = 10_000;

    private final CataMines plugin;
    private final Set<BukkitTask> waiting = new HashSet<>();
    private boolean warnedFull;

    public RuleTasks(CataMines plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs {@code then} on the main thread after {@code ticks}, unless the mine was redefined or
     * deleted, or the player went offline in the meantime.
     */
    public void later(RuleContext ctx, long ticks, Runnable then) {
        // At the cap a request is dropped rather than queued, and the flag keeps the log to one
        // line.
        if (waiting.size() >= MAX_WAITING) {
            if (!warnedFull) {
                warnedFull = true;
                plugin.getLogger().warning(
                        "More than " + MAX_WAITING + " rule delays are waiting (a rule calling itself "
                                + "with a delay?): new ones are skipped until /cm reload");
            }
            return;
        }
        // A one-slot array lets the lambda reach the task handle, which only exists once
        // runTaskLater returns.
        BukkitTask[] task = new BukkitTask[1];
        task[0] = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            waiting.remove(task[0]);
            if (stillValid(ctx)) {
                then.run();
            }
        }, Math.max(1, ticks));
        waiting.add(task[0]);
    }

    /**
     * Compares by identity, so a Mine that was removed from the registry, or replaced by another
     * object under the same name, fails the check.
     */
    private boolean stillValid(RuleContext ctx) {
        if (ctx.player() != null && !ctx.player().isOnline()) {
            return false;
        }
        // Drop the run when its mine was deleted or redefined since the delay was armed.
        return plugin.getMineRegistry().get(ctx.mine().name()).orElse(null) == ctx.mine();
    }

    /** Cancels every pending rule. */
    public void cancelAll() {
        waiting.forEach(BukkitTask::cancel);
        waiting.clear();
        // Re-arms the warning for the next time the cap is reached.
        warnedFull = false;
    }
}
