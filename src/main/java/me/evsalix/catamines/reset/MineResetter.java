/*
 * Resets mines by filling their regions with blocks. `compile` turns a mine's definition, layered
 * over the current defaults, into a `CompiledMine`. It caches the result, or the failure, against
 * that exact definition instance. `reset` claims the mine, fires a vetoable event, rolls a plan
 * and resolves it into compiled steps. The blocks are then placed either all at once on a
 * scheduler worker thread, or by a `SpreadFill` that splits the steps into sections and places
 * them tick by tick once their chunks are loaded. Both paths end in `finish` on the main thread,
 * which records the reset and fires broadcasts, rules, events and teleports. `shutdown` sets the
 * shared `stopping` flag and stops every fill still in `spreading`; this cuts short later resets
 * and the follow-up of fills already running.
 */
package me.evsalix.catamines.reset;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.function.mask.ExistingBlockMask;
import com.sk89q.worldedit.function.mask.MaskIntersection;
import com.sk89q.worldedit.function.mask.Masks;
import com.sk89q.worldedit.function.mask.RegionMask;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.session.ClipboardHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.api.ResetCause;
import me.evsalix.catamines.api.event.CataMineResetCompleteEvent;
import me.evsalix.catamines.api.event.CataMineResetEvent;
import me.evsalix.catamines.engine.ResetPlan;
import me.evsalix.catamines.model.MineDefaults;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.MineSettings;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.rules.RuleDispatcher;
import me.evsalix.catamines.rules.RuleRegistry;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.runtime.MineRegistry;
import me.evsalix.catamines.worldedit.CompiledMine;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

/**
 * Fills a mine's blocks when it resets: works out the per-step patterns, pastes schematics and
 * places shapes either asynchronously or spread across ticks, then finishes on the main thread -
 * firing broadcasts, rules, events and teleports.
 */
public final class MineResetter {

    /** How a reset ended. */
    public enum Result {
        /** The fill ran to completion and all the usual hooks fired. */
        RESET,
        /** Another reset of the same mine was already in progress. */
        ALREADY_RESETTING,
        /** The reset event was cancelled before any block was placed. */
        CANCELLED
    }

    private final Plugin plugin;
    private final MineRegistry registry;
    private final File schematicsDir;
    private final boolean async;
    private final RuleRegistry ruleRegistry;
    /**
     * Shared by every reset and passed to the mine state's `rollPlan` to pick each plan's
     * variants.
     */
    private final SplittableRandom random = new SplittableRandom();
    /**
     * Keyed by mine name; each entry also holds the definition instance it was compiled from, so
     * `compile` can tell whether it is stale.
     */
    private final Map<String, Compiled> compiled = new ConcurrentHashMap<>();
    /** The per-server defaults every mine's definition is layered over before compiling. */
    private volatile MineDefaults defaults = MineDefaults.NONE;
    /**
     * Keyed by mine name like `compiled`; it holds the exception last thrown for a definition
     * instance, so a broken mine is warned about once rather than on every call.
     */
    private final Map<String, Failure> failures = new ConcurrentHashMap<>();

    /** True once {@link #shutdown()} has run: future resets abort instead of placing blocks. */
    private volatile boolean stopping;

    /**
     * The fills currently being spread across ticks, so {@link #shutdown()} can stop them. An
     * insertion-ordered set: shutdown stops fills in the order they started.
     */
    private final Set<SpreadFill> spreading = new LinkedHashSet<>();

    /** The spread fill's per-tick time budget, in milliseconds. */
    private volatile int msPerTick = 10;

    /**
     * @param async whether to fill the blocks off the main thread; otherwise they are
     *     spread across ticks within the configured millisecond budget
     */
    public MineResetter(Plugin plugin, MineRegistry registry, File schematicsDir, boolean async,
            RuleRegistry ruleRegistry) {
        this.plugin = plugin;
        this.registry = registry;
        this.schematicsDir = schematicsDir;
        // Chosen once for the resetter's lifetime; `reset` reads it to pick between a
        // worker-thread fill and a `SpreadFill`.
        this.async = async;
        this.ruleRegistry = ruleRegistry;
    }

    /** The definition that actually compiles for this mine: its definition over the defaults. */
    public MineDefinition effective(Mine mine) {
        // Reads the volatile `defaults` at call time, so the result follows the latest
        // `setDefaults`.
        return defaults.applyTo(mine.definition());
    }

    /**
     * The compiled form of this mine: its regions resolved and schematics loaded - the work
     * every reset would otherwise redo. Rebuilt whenever the mine's definition changes or the
     * defaults change; the same instance while neither has.
     *
     * @throws CompiledMine.CompileException when the mine can't be used as defined; the same
     *     exception, warned about only once, on every call until the definition changes
     */
    public CompiledMine compile(Mine mine) throws CompiledMine.CompileException {
        MineDefinition definition = mine.definition();
        Compiled cached = compiled.get(mine.name());
        // Compares by identity, not equality: a new but equal definition object still recompiles.
        // The defaults are not part of this check, which is why `setDefaults` empties the cache
        // instead.
        if (cached != null && cached.source() == definition) {
            return cached.mine();
        }
        Failure failure = failures.get(mine.name());
        if (failure != null && failure.definition() == definition) {
            // Already warned about this definition; don't repeat it on every call
            throw failure.exception();
        }
        try {
            // Compiles the layered definition but caches it below against the mine's raw
            // definition, because only that instance is compared on the next call.
            CompiledMine fresh =
                    CompiledMine.compile(defaults.applyTo(definition),
                            schematicsDir,
                            ruleRegistry,
                            plugin.getLogger());
            compiled.put(mine.name(), new Compiled(definition, fresh));
            // A success clears any old failure, so if a later definition breaks again it gets its
            // own warning.
            failures.remove(mine.name());
            return fresh;
        } catch (CompiledMine.CompileException e) {
            // Stores the failure before warning, so the next call with the same definition
            // rethrows at the check above without logging again.
            failures.put(mine.name(), new Failure(definition, e));
            plugin.getLogger()
                    .warning("Mine " + mine.name() + " can't be used: "
                            + String.join("; ", e.problems()));
            throw e;
        }
    }

    /**
     * Compiles every mine ahead of use: a definition that can't be used as written gets its
     * one warning now.
     */
    public void warmUp(Collection<Mine> mines) {
        for (Mine mine : mines) {
            try {
                // Goes through `compile`, so each successful result is cached as well as each
                // failure being warned about.
                compile(mine);
            } catch (CompiledMine.CompileException ignored) {
                // Already warned inside compile()
            }
        }
    }

    /** Why this mine can't currently be used. Empty while it can. */
    public List<String> problems(Mine mine) {
        try {
            // Uses the cache like a real reset, so asking repeatedly about a broken mine never
            // repeats its warning.
            compile(mine);
            return List.of();
        } catch (CompiledMine.CompileException e) {
            return e.problems();
        }
    }

    /**
     * Why this definition can't compile right now. Empty while it can. Doesn't cache: it's a
     * one-off check, not a use.
     */
    public List<String> check(MineDefinition definition) {
        try {
            // Compiles directly, leaving `compiled` and `failures` untouched, so a check neither
            // replaces a mine's cached form nor suppresses a later warning.
            CompiledMine.compile(defaults.applyTo(definition),
                    schematicsDir,
                    ruleRegistry,
                    plugin.getLogger());
            return List.of();
        } catch (CompiledMine.CompileException e) {
            return e.problems();
        }
    }

    /** Forgets what was compiled before. */
    public void clearCache() {
        compiled.clear();
        // Clearing `failures` too means a mine whose definition is still broken will be warned
        // about again on its next compile.
        failures.clear();
    }

    /** A compile complaint, kept against the exact definition value it was made about. */
    private record Failure(MineDefinition definition, CompiledMine.CompileException exception) {}

    /** A compiled form, kept against the exact definition value it was compiled from. */
    private record Compiled(MineDefinition source, CompiledMine mine) {}

    /**
     * Stops accepting resets and stops every fill being spread across ticks. Async fills still
     * finish placing their blocks but skip the main-thread follow-up.
     */
    public void shutdown() {
        // Set before stopping the fills, so `requestChunks` issues no new chunk requests and
        // `reset` turns away new resets from here on.
        stopping = true;
        // Iterates over a copy because each `stop()` removes its fill from `spreading`, which
        // would otherwise modify the set mid-iteration.
        for (SpreadFill fill : List.copyOf(spreading)) {
            fill.stop();
        }
    }

    /** Sets the spread fill's per-tick time budget, in milliseconds (minimum 1). */
    public void setMsPerTick(int msPerTick) {
        // Clamped, so 0 or a negative value becomes 1 ms and a tick always has a budget of at
        // least one millisecond.
        this.msPerTick = Math.max(1, msPerTick);
    }

    /**
     * Installs new defaults, dropping every cached compile - anything keyed off the old
     * defaults is stale.
     */
    public void setDefaults(MineDefaults defaults) {
        this.defaults = defaults;
        // The cache is keyed only by definition instance, not by defaults, so entries compiled
        // under the old defaults must be dropped here.
        clearCache();
    }

    /**
     * Kicks off a reset of a mine.
     *
     * @param cause why the reset is happening
     * @return a future that completes on the main thread once the fill and all the usual
     *     follow-up hooks (events, teleports, broadcasts) are done; {@code ALREADY_RESETTING}
     *     and {@code CANCELLED} complete immediately
     */
    public CompletableFuture<Result> reset(Mine mine, ResetCause cause) {
        // Also used while stopping, so callers see `ALREADY_RESETTING` after shutdown. Once
        // `tryStartReset` has succeeded, the paths below release the claim through `finishReset`.
        if (stopping || !mine.tryStartReset()) {
            return CompletableFuture.completedFuture(Result.ALREADY_RESETTING);
        }
        CompletableFuture<Result> future = new CompletableFuture<>();

        CompiledMine compiledMine;
        try {
            // A definition that can't compile doesn't produce a `Result`: the future fails with
            // the `CompileException`, after the claim has been released.
            compiledMine = compile(mine);
        } catch (CompiledMine.CompileException e) {
            mine.finishReset();
            future.completeExceptionally(e);
            return future;
        }

        // The vetoable moment: a cancelling listener means no block is ever placed
        if (!new CataMineResetEvent(mine, cause).callEvent()) {
            if (cause == ResetCause.TIMER) {
                // The deadline passed either way, so this timer reset counts as skipped
                mine.state().skipReset(System.currentTimeMillis());
                registry.saveState(mine);
            }
            mine.finishReset();
            return CompletableFuture.completedFuture(Result.CANCELLED);
        }

        // Taken after the event, so the start time passed to `recordReset` excludes time spent in
        // listeners.
        long startedAt = System.currentTimeMillis();
        // Rolled from the compiled, defaults-layered definition rather than the mine's raw one, so
        // the plan matches the steps it is resolved against next.
        ResetPlan plan = mine.state().rollPlan(compiledMine.definition(), random);
        mine.placing(plan);

        // Resolve the plan against the compiled form once, on the calling thread
        List<CompiledMine.CompiledStep> steps = new ArrayList<>();
        for (ResetPlan.StepRef ref : plan.steps()) {
            // A step reference the compiled form can't resolve is left out without error, so the
            // fill and the block count only cover the steps that resolved.
            compiledMine.step(ref).ifPresent(steps::add);
        }

        // Fills the blocks, then hands the rest of the reset to the main thread
        Runnable fill = () -> {
            try {
                long blocks = fill(steps);
                // Checked only after every block is placed: a shutdown during the fill still
                // records the reset, but schedules nothing on the main thread and leaves the
                // future as it is.
                if (stopping) {
                    // Stopped mid-fill: the blocks are placed, so completion is still
                    // accounted here, but nothing else runs
                    mine.state().recordReset(plan, startedAt, blocks);
                    mine.finishReset();
                    return;
                }
                // Events, rules and teleports must run on the main thread. `moveTrapped` is true
                // because this path placed whole regions at once, with no per-section player
                // moves.
                Bukkit
                        .getScheduler()
                        .runTask(plugin,
                                () -> finish(mine,
                                        cause,
                                        compiledMine,
                                        plan,
                                        steps,
                                        startedAt,
                                        blocks,
                                        future,
                                        true));
            } catch (Throwable t) {
                // While stopping, the claim is released and the error logged right here on the
                // worker thread; otherwise that work and the failed future are handed to the main
                // thread.
                if (stopping) {
                    mine.finishReset();
                    plugin.getLogger().log(Level.SEVERE, "Failed to reset mine " + mine.name(), t);
                    return;
                }
                Bukkit.getScheduler().runTask(plugin, () -> {
                    mine.finishReset();
                    plugin
                            .getLogger()
                            .log(Level.SEVERE, "Failed to reset mine " + mine.name(), t);
                    future.completeExceptionally(t);
                });
            }
        };
        if (async) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, fill);
        } else {
            // Starts on the calling thread, which places the first batch of sections before
            // `reset` even returns.
            new SpreadFill(mine, cause, compiledMine, plan, steps, startedAt, future).start();
        }
        return future;
    }

    /**
     * The main-thread half of a reset: records it, broadcasts, fires rules and the complete
     * event, and moves trapped players.
     */
    private void finish(Mine mine,
            ResetCause cause,
            CompiledMine compiledMine,
            ResetPlan plan,
            List<CompiledMine.CompiledStep> steps,
            long startedAt,
            long blocks,
            CompletableFuture<Result> future,
            boolean moveTrapped) {
        // The reset is recorded and saved before any hook runs, so listeners and rules see the new
        // state.
        mine.state().recordReset(plan, startedAt, blocks);
        registry.saveState(mine);
        // Released before the hooks, so a listener or rule that calls `reset` on this mine starts
        // a new reset instead of getting `ALREADY_RESETTING`.
        mine.finishReset();

        try {
            // The broadcast depends on the layered definition's `resetMessage` setting, not the
            // raw one's.
            if (MineSettings.on(compiledMine.definition().settings().resetMessage())) {
                Broadcasts.reset(mine, compiledMine);
            }
            RuleDispatcher.fireReset(mine, compiledMine, plan, cause);
            // Block health is reset only when the plugin is a `CataMines` whose block-health
            // component is present.
            if (plugin instanceof CataMines cataMines && cataMines.getBlockHealth() != null) {
                cataMines.getBlockHealth().reset(mine);
            }
            new CataMineResetCompleteEvent(mine, cause, plan.variants(), blocks).callEvent();
        } finally {
            // Spread fills pass false because `SpreadFill.run` has already moved players out of
            // each section as it was filled.
            if (moveTrapped) {
                moveTrappedPlayers(compiledMine, steps);
            }
            future.complete(Result.RESET);
        }
    }

    /**
     * A reset fill spread across ticks: sections are gated on their chunks being loaded and
     * force-loaded, and each tick places until the {@link #msPerTick} budget runs out. The
     * budget is only checked between sections.
     */
    private final class SpreadFill implements Runnable {

        /** How many chunks may be loading at once before no further sections are requested. */
        private static final int MAX_LOADING = 16;

        /**
         * How many sections ahead of the cursor chunk requests and tickets are tracked, so
         * memory stays bounded even for a mine that could never be fully loaded at once.
         */
        private static final int LOOKAHEAD = 256;

        private final Mine mine;
        private final ResetCause cause;
        private final CompiledMine compiledMine;
        private final ResetPlan plan;
        private final List<CompiledMine.CompiledStep> steps;
        private final long startedAt;
        private final CompletableFuture<Result> future;
        /**
         * Built once in the constructor; the index of a section here matches its chunk list in
         * `sectionChunks`.
         */
        private final List<Section> sections;
        /** Chunks of sections already requested: appended as the cursor advances, never rebuilt. */
        private final List<List<ChunkRef>> sectionChunks = new ArrayList<>();
        /**
         * Index of the next section to fill. Sections are filled strictly in list order, so one
         * whose chunks aren't ready holds back all the later ones.
         */
        private int next;
        /**
         * Every chunk this fill has ever asked for, each only once. `stop()` removes the plugin
         * ticket from all of them.
         */
        private final Set<ChunkRef> requested = new HashSet<>();
        /**
         * Chunks whose load request has finished, whether it succeeded or failed; it only grows,
         * and the chunk's entry in `requested` was added first.
         */
        private final Set<ChunkRef> ready = new HashSet<>();
        private BukkitTask task;
        /** Set by {@link #stop()}; requests issued before it may still complete afterwards. */
        private boolean done;

        SpreadFill(Mine mine,
                ResetCause cause,
                CompiledMine compiledMine,
                ResetPlan plan,
                List<CompiledMine.CompiledStep> steps,
                long startedAt,
                CompletableFuture<Result> future) {
            this.mine = mine;
            this.cause = cause;
            this.compiledMine = compiledMine;
            this.plan = plan;
            this.steps = steps;
            this.startedAt = startedAt;
            this.future = future;
            this.sections = MineResetter.sections(steps);
        }

        void start() {
            // Registered before the first run, so a `shutdown` during the fill can find it, and so
            // `start` can later tell whether `run` already stopped it.
            spreading.add(this);
            run();
            // No timer is needed if the first run placed every section, for example with an empty
            // plan, or if it stopped the fill on an error.
            if (next < sections.size() && spreading.contains(this)) {
                // Repeats every tick from the next one until `stop()` cancels it.
                task = Bukkit.getScheduler().runTaskTimer(plugin, this, 1, 1);
            }
        }

        @Override
        public void run() {
            // Requests more chunks on every tick as `next` moves forward, keeping the lookahead
            // window full.
            requestChunks();
            List<Section> filled = new ArrayList<>();
            // The `long` multiplier avoids `int` overflow; for example, 10 ms becomes 10,000,000
            // ns.
            long until = System.nanoTime() + msPerTick * 1_000_000L;
            try {
                // A section is only filled once its chunk list has been requested and every one of
                // those chunks is ready. The budget is checked only after a section is placed, so
                // a tick with a ready section always places at least one, and a single large
                // section such as a whole schematic paste can overrun the budget.
                while (next < sectionChunks.size() && ready.containsAll(sectionChunks.get(next))) {
                    Section section = sections.get(next++);
                    section.fill();
                    filled.add(section);
                    if (next >= sections.size() || System.nanoTime() >= until) {
                        break;
                    }
                }
            } catch (Throwable t) {
                // An error abandons the rest of the fill: `stop()` cancels the timer and releases
                // tickets, and the claim is released before the future fails.
                stop();
                mine.finishReset();
                plugin.getLogger().log(Level.SEVERE, "Failed to reset mine " + mine.name(), t);
                future.completeExceptionally(t);
                return;
            }
            // Only players in the sections just filled are moved, never the whole mine at once
            if (!stopping) {
                // Only players whose feet or head block received a block from a section filled
                // this tick are moved.
                moveOutOf(compiledMine, filled);
            }
            if (next >= sections.size()) {
                // Counted from the steps, not from the sections, so the total matches what the
                // async path reports for the same plan.
                long blocks = countBlocks(steps);
                stop();
                // After shutdown the reset is still recorded, but it is neither saved nor followed
                // up, and the future is not completed here.
                if (stopping) {
                    mine.state().recordReset(plan, startedAt, blocks);
                    mine.finishReset();
                } else {
                    finish(mine, cause, compiledMine, plan, steps, startedAt, blocks, future, false);
                }
            }
        }

        /** Requests tickets for upcoming sections while both caps have room. */
        private void requestChunks() {
            if (stopping) {
                return;
            }
            // The number of requests still in flight, since every chunk in `ready` was first added
            // to `requested`.
            int loading = requested.size() - ready.size();
            // Three limits: in-flight loads, sections left to request, and a window of `LOOKAHEAD`
            // sections past `next`. The in-flight cap is checked only before each section, so one
            // section with many chunks can push it past 16.
            while (loading < MAX_LOADING
                    && sectionChunks.size() < sections.size()
                    && sectionChunks.size() < next + LOOKAHEAD) {
                List<ChunkRef> chunks = sections.get(sectionChunks.size()).chunks();
                sectionChunks.add(chunks);
                for (ChunkRef chunk : chunks) {
                    // Neighbouring sections share chunks, so a chunk already requested is neither
                    // requested again nor counted as loading.
                    if (!requested.add(chunk)) {
                        continue;
                    }
                    loading++;
                    // The last argument asks for the chunk to be generated if it doesn't exist
                    // yet.
                    chunk
                            .world()
                            .getChunkAtAsync(chunk.x(), chunk.z(), true)
                            .whenComplete((loaded, error) -> {
                                if (done) {
                                    // The fill this ticket belonged to is over (or being torn
                                    // down): it must not leave a ticket behind
                                    return;
                                }
                                // A failed load gets no ticket, but the chunk is still marked
                                // ready below, so the fill goes on instead of waiting forever.
                                if (error == null) {
                                    chunk
                                            .world()
                                            .addPluginChunkTicket(chunk.x(),
                                                    chunk.z(),
                                                    plugin);
                                }
                                ready.add(chunk);
                            });
                }
            }
        }

        private void stop() {
            // Set first, so load callbacks arriving after this point add no ticket that the loop
            // below would never remove.
            done = true;
            spreading.remove(this);
            if (task != null) {
                task.cancel();
            }
            // Walks every requested chunk, including ones whose load hasn't finished or failed and
            // so never got a ticket.
            for (ChunkRef chunk : requested) {
                chunk.world().removePluginChunkTicket(chunk.x(), chunk.z(), plugin);
            }
        }
    }

    /**
     * Record equality on world, x and z is what lets `requested` and `ready` spot duplicate
     * chunks.
     */
    private record ChunkRef(World world, int x, int z) {}

    /**
     * One piece of a reset that is placed at once: a whole schematic paste, a 16^3 cuboid
     * slice of a pattern step, or a shape step's positions within one 16^3 section.
     */
    private record Section(CompiledMine.CompiledStep step, @Nullable CuboidRegion area,
            @Nullable List<BlockVector3> positions) {

        /**
         * The shape form has to work out its bounds itself, because the record stores its
         * positions but no region.
         */
        BlockVector3 min() {
            if (area != null) {
                return area.getMinimumPoint();
            }
            if (positions != null) {
                // Rounds down to the section corner using an arithmetic shift, so negative
                // coordinates floor too: x 37 gives 32, x -5 gives -16. All positions in the list
                // share one section, so the first is enough.
                return BlockVector3.at(positions.getFirst().x() >> 4 << 4,
                        positions.getFirst().y() >> 4 << 4,
                        positions.getFirst().z() >> 4 << 4);
            }
            // A paste section spans the step's whole region.
            return step.region().region().getMinimumPoint();
        }

        BlockVector3 max() {
            if (area != null) {
                return area.getMaximumPoint();
            }
            if (positions != null) {
                return min().add(15, 15, 15); // positions are grouped by 16^3 section
            }
            return step.region().region().getMaximumPoint();
        }

        /** Every chunk this section touches, plus a one-chunk border around them. */
        List<ChunkRef> chunks() {
            // For example, a slice spanning x 32..47 and z 80..95 sits in chunk (2, 5) and yields
            // chunks x 1..3 by z 4..6, nine in all.
            World world = BukkitAdapter.adapt(step.region().world());
            BlockVector3 min = min();
            BlockVector3 max = max();
            List<ChunkRef> chunks = new ArrayList<>();
            for (int x = (min.x() >> 4) - 1; x <= (max.x() >> 4) + 1; x++) {
                for (int z = (min.z() >> 4) - 1; z <= (max.z() >> 4) + 1; z++) {
                    chunks.add(new ChunkRef(world, x, z));
                }
            }
            return chunks;
        }

        /** Whether this section's fill replaces the block at this position. */
        boolean fills(BlockVector3 position) {
            // Steps that don't place never count. A cuboid slice counts every position inside its
            // bounds, even under air-only refill where a solid block there is kept.
            if (!step.places() || !position.containedWithin(min(), max())) {
                return false;
            }
            if (area != null) {
                return true;
            }
            // Shape and paste sections go through `covers`, so a shape section only matches its
            // own shape positions, not its whole 16^3 box.
            return covers(step, position);
        }

        void fill() throws WorldEditException {
            CompiledMine.CompiledRegion region = step.region();
            // Each section gets its own session with no block limit; closing it at the end of the
            // `try` completes that section's edits before the next one starts.
            try (EditSession session = WorldEdit
                    .getInstance()
                    .newEditSessionBuilder()
                    .world(region.world())
                    .maxBlocks(-1)
                    .build()) {
                if (area == null && positions == null) {
                    paste(session, region);
                } else if (positions != null) {
                    fillShape(session, step, positions);
                } else {
                    // A cuboid slice is already clipped to the region's bounds, so no mask is
                    // needed for a cuboid region; any other region shape is masked to its own
                    // blocks.
                    com.sk89q.worldedit.function.mask.Mask mask =
                            region.region() instanceof CuboidRegion
                                    ? null
                                    : new RegionMask(region.region());
                    if (step.refill() == Step.Refill.AIR) {
                        // Air-only refill: negating the existing-block mask means only positions
                        // that currently hold air are replaced.
                        com.sk89q.worldedit.function.mask.Mask air =
                                Masks.negate(new ExistingBlockMask(session));
                        mask = mask == null ? air
                               : new MaskIntersection(mask, air);
                    }
                    if (mask == null) {
                        session.setBlocks(area, step.pattern());
                    } else {
                        session.replaceBlocks(area, mask, step.pattern());
                    }
                }
            }
        }

        @Nullable
        public CuboidRegion area() {
            return area;
        }

        @Nullable
        public List<BlockVector3> positions() {
            return positions;
        }


    }

    /**
     * Sections follow the order of the steps, so later steps overwrite earlier ones just as they
     * do in `fill`.
     */
    private static List<Section> sections(List<CompiledMine.CompiledStep> steps) {
        List<Section> sections = new ArrayList<>();
        for (CompiledMine.CompiledStep step : steps) {
            CompiledMine.CompiledRegion region = step.region();
            // Tests the same conditions in the same order as `fill`, so both paths choose the same
            // kind of placement for each step.
            if (step.paste() && region.schematic() != null) {
                sections.add(new Section(step, null, null));
            } else if (step.pattern() != null && region.shape() != null) {
                // Fill only the possible positions, grouped by 16^3 section; the TreeMap keeps
                // the sections in a fixed order
                TreeMap<Long, List<BlockVector3>> bySection = new TreeMap<>();
                for (BlockVector3 position : region.shape()) {
                    bySection
                            .computeIfAbsent(sectionKey(position.x() >> 4,
                                            position.y() >> 4,
                                            position.z() >> 4),
                                    k -> new ArrayList<>())
                            .add(position);
                }
                bySection
                        .values()
                        .forEach(positions -> sections.add(new Section(step, null, positions)));
            } else if (step.pattern() != null) {
                // 16^3 slices, column by column, top down within each column
                BlockVector3 min = region.region().getMinimumPoint();
                BlockVector3 max = region.region().getMaximumPoint();
                for (int sx = min.x() >> 4; sx <= max.x() >> 4; sx++) {
                    for (int sz = min.z() >> 4; sz <= max.z() >> 4; sz++) {
                        // Runs from the highest section down to the lowest within each column.
                        for (int sy = max.y() >> 4; sy >= min.y() >> 4; sy--) {
                            sections.add(new Section(step,
                                    new CuboidRegion(region.world(),
                                            BlockVector3.at(Math.max(min.x(),
                                                    sx << 4),
                                                    Math.max(min.y(),
                                                            sy
                                                                    << 4),
                                                    Math.max(min.z(),
                                                            sz
                                                                    << 4)),
                                            BlockVector3.at(Math.min(max.x(),
                                                    (sx << 4) + 15),
                                                    Math.min(max.y(),
                                                            (sy << 4) + 15),
                                                    Math.min(max.z(),
                                                            (sz << 4)
                                                                    + 15))),
                                    null));
                        }
                    }
                }
            }
        }
        return sections;
    }

    /** Packs a section coordinate into one key: 22 bits each for x and z, 20 bits for y. */
    private static long sectionKey(int x, int y, int z) {
        // Masking keeps a negative coordinate's sign bits from spilling into the neighbouring
        // fields.
        return ((long) (x & 0x3FFFFF) << 42)
                | ((long) (z & 0x3FFFFF) << 20)
                | (y & 0xFFFFF);
    }

    private static void paste(EditSession session, CompiledMine.CompiledRegion region)
            throws WorldEditException {
        // The region's transform is applied to the clipboard before pasting it at the region's
        // origin.
        ClipboardHolder holder = new ClipboardHolder(region.schematic());
        holder.setTransform(region.transform());
        // Air in the schematic is pasted as well, so it clears whatever was there before rather
        // than leaving it.
        Operation paste = holder
                .createPaste(session)
                .to(region.origin())
                .ignoreAirBlocks(false)
                .build();
        // Runs the whole paste to completion before returning.
        Operations.complete(paste);
    }

    /** Sets a shape step's possible positions, honoring its refill mode one block at a time. */
    private static void fillShape(EditSession session,
            CompiledMine.CompiledStep step,
            Iterable<BlockVector3> positions) throws WorldEditException {
        for (BlockVector3 position : positions) {
            // Air-only refill checks each position on its own, leaving any existing non-air block
            // in place.
            if (step.refill() == Step.Refill.AIR
                    && !session
                            .getBlock(position)
                            .getBlockType()
                            .getMaterial()
                            .isAir()) {
                continue;
            }
            // The pattern is asked for a block at each position, so position-dependent patterns
            // work on shapes too.
            session.setBlock(position, step.pattern().applyBlock(position));
        }
    }

    /**
     * Places one plan's steps into the world, one edit session per step. Returns how many
     * blocks the plan placed, as counted by {@link #countBlocks(List)}.
     */
    private static long fill(List<CompiledMine.CompiledStep> steps) throws WorldEditException {
        // Each step gets its own unlimited session, closed before the next step starts, so later
        // steps overwrite earlier ones in plan order.
        for (CompiledMine.CompiledStep step : steps) {
            CompiledMine.CompiledRegion region = step.region();
            try (EditSession session = WorldEdit
                    .getInstance()
                    .newEditSessionBuilder()
                    .world(region.world())
                    // No per-edit block limit
                    .maxBlocks(-1)
                    .build()) {
                // A paste step with no schematic falls through to the pattern branches. A step
                // with neither schematic nor pattern places nothing.
                if (step.paste() && region.schematic() != null) {
                    paste(session, region);
                } else if (step.pattern() != null && region.shape() != null) {
                    fillShape(session, step, region.shape());
                } else if (step.pattern() != null && step.refill() == Step.Refill.AIR) {
                    session.replaceBlocks(region.region(),
                            Masks.negate(new ExistingBlockMask(session)),
                            step.pattern());
                } else if (step.pattern() != null) {
                    session.setBlocks(region.region(), step.pattern());
                }
            }
        }
        return countBlocks(steps);
    }

    /**
     * How many blocks this plan's steps place in total - what gets counted against the
     * mine. A position a later place step in the same world covers too isn't double-counted.
     */
    static long countBlocks(List<CompiledMine.CompiledStep> steps) {
        // Counts positions, not blocks actually changed: world state is never read, so air-only
        // refill still counts positions that already held blocks.
        long count = 0;
        for (int i = 0; i < steps.size(); i++) {
            CompiledMine.CompiledStep step = steps.get(i);
            if (!step.places()) {
                continue;
            }
            // Each position is checked against every later step, so the cost grows with positions
            // times the number of later steps.
            for (BlockVector3 position : step.positions()) {
                boolean coveredLater = false;
                for (
                        int j = i + 1; j < steps.size() && !coveredLater; j++) {
                    CompiledMine.CompiledStep later = steps.get(j);
                    // For example, if step A covers 100 positions and a later step B in the same
                    // world covers 30 of them, A adds 70 and B adds all of its own. Worlds are
                    // compared by name, and a later step that doesn't place never hides a
                    // position.
                    coveredLater = later.places()
                            && later.region().world().getName().equals(step.region().world().getName())
                            && covers(later, position);
                }
                if (!coveredLater) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Whether a place step's fill includes this position. Paste steps fill their whole region. */
    private static boolean covers(CompiledMine.CompiledStep step, BlockVector3 position) {
        // Shape steps count only their listed positions; paste and plain pattern steps count their
        // whole region.
        if (!step.paste() && step.region().shape() != null) {
            return step.region().shape().contains(position);
        }
        return step.region().region().contains(position);
    }

    /** Moves players standing in any placing step's region off the freshly placed blocks. */
    private static void moveTrappedPlayers(CompiledMine compiled,
            List<CompiledMine.CompiledStep> steps) {
        MineSettings.ResetTeleport mode =
                compiled.definition().settings().resetTeleport();
        // With teleports turned off, nobody is moved.
        if (mode == MineSettings.ResetTeleport.NONE) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            Location location = player.getLocation();
            for (CompiledMine.CompiledStep step : steps) {
                // A player is teleported at most once, using the first placing step whose region
                // contains them.
                if (step.places() && step.region().contains(location)) {
                    player.teleport(teleportTarget(compiled, step, location));
                    break;
                }
            }
        }
    }

    /** Moves players whose feet or head block receives the fill of one of these sections. */
    private static void moveOutOf(CompiledMine compiled, List<Section> filled) {
        if (filled.isEmpty()
                || compiled.definition().settings().resetTeleport()
                        == MineSettings.ResetTeleport.NONE) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            Location location = player.getLocation();
            // For example, a player standing at y 64.5 has feet block 64 and head block 65.
            BlockVector3 feet = BlockVector3.at(location.getBlockX(),
                    location.getBlockY(),
                    location.getBlockZ());
            BlockVector3 head = feet.add(0, 1, 0);
            for (Section section : filled) {
                // Worlds are compared by name before the position test, since block coordinates
                // alone don't say which world a section belongs to.
                if (section.step()
                        .region()
                        .world()
                        .getName()
                        .equals(location.getWorld().getName())
                        && (section.fills(feet) || section.fills(head))) {
                    player.teleport(teleportTarget(compiled, section.step(), location));
                    break;
                }
            }
        }
    }

    /** The configured point, or the player's own spot lifted above whichever region held them. */
    private static Location teleportTarget(CompiledMine compiled,
            CompiledMine.CompiledStep step,
            Location location) {
        Location target = compiled.resetTeleportLocation();
        // A configured point is used only when the mode isn't `TOP`; `TOP`, or a missing point,
        // lifts the player one block above the region's top, for example from y 70 to y 81 when
        // the top is y 80.
        if (compiled
                .definition()
                .settings()
                .resetTeleport() == MineSettings.ResetTeleport.TOP || target == null) {
            // Cloned so the player's own location object isn't changed; x, z and facing are kept.
            target = location.clone();
            target.setY(step.region().region().getMaximumPoint().y() + 1);
        }
        return target;
    }
}
