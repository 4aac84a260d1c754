// Stand-in: the scheduler behind Bukkit.getScheduler(). Each tick() runs the tasks that are due, in
// the order they were scheduled; asynchronous tasks are handed to a thread pool when due.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class TickScheduler implements BukkitScheduler {

    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable body;
        final long period;
        final boolean async;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period, boolean async) {
            this.id = ++lastId;
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.async = async;
            this.due = tick + Math.max(0, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " generated an exception", t);
            }
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "async-task");
        thread.setDaemon(true);
        return thread;
    });
    private int lastId;
    private long tick;

    public long currentTick() {
        return tick;
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable body, long delay, long period, boolean async) {
        // A disabled plug-in gets an IllegalStateException here, whereas CraftBukkit's scheduler
        // throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " is disabled");
        Task task = new Task(plugin, body, delay, period, async);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Here any period below 1 repeats every tick, whereas CraftBukkit turns 0 into 1 but runs
        // the task only once for a negative period.
        return add(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period), true);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.forEach(t -> { if (t.owner == plugin) t.cancel(); });
    }

    /** Runs one server tick: every task that is due, tasks scheduled meanwhile wait for a later tick. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) if (t.due <= tick) due.add(t);
            tick++;
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.async) async.execute(task::run);
            else task.run();
            synchronized (this) {
                if (task.period > 0) task.due = tick - 1 + task.period;
                else tasks.remove(task);
            }
        }
    }

    /** Waits a little for asynchronous tasks, so that what they print shows before the next line. */
    void shutdown() {
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
