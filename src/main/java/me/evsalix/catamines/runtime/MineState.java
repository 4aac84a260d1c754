/*
 * Holds the mutable per-mine data that survives restarts through MineStateIO: step cycles, the
 * last reset plan, the reset time, block counts and tracked placements. Every method is
 * synchronized on the instance. The two package-private accessors hand out the live maps, so
 * MineStateIO reads them while holding the same lock, and load replaces every field in one call.
 */
package me.evsalix.catamines.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.random.RandomGenerator;

import me.evsalix.catamines.engine.ResetPlan;
import me.evsalix.catamines.engine.ResetPlanner;
import me.evsalix.catamines.model.MineDefinition;

/**
 * Runtime state of one mine: the last reset plan, the step cycles, the time of the last reset,
 * the block counts and the blocks the plugin has put into the world.
 */
public final class MineState {

    /**
     * Keyed by ResetPlanner.stepsCycleKey of a variant. rollPlan hands this live map to the
     * planner while holding the lock.
     */
    private final Map<String, Integer> cycles = new HashMap<>();
    private ResetPlan lastPlan = ResetPlan.EMPTY;
    private long lastReset;
    private long totalBlocks;
    private long remainingBlocks;

    /** Where the plugin placed a block, per world and coordinates. */
    public record Pos(String world, int x, int y, int z) {
    }

    /** Placed blocks and the kind of block that was placed there. */
    private final Map<Pos, String> placed = new HashMap<>();

    /** Hard cap on tracked placements, so the persisted state stays bounded. */
    public static final int MAX_PLACED = 100_000;

    /**
     * Returns the live map, so callers must hold this object's lock, as MineStateIO.write does.
     */
    synchronized Map<String, Integer> cycles() {
        return cycles;
    }

    /** A copy of the step cycles, for reading without holding the state lock. */
    public synchronized Map<String, Integer> cyclesSnapshot() {
        return Map.copyOf(cycles);
    }

    public synchronized ResetPlan lastPlan() {
        return lastPlan;
    }

    public synchronized long lastReset() {
        return lastReset;
    }

    public synchronized long totalBlocks() {
        return totalBlocks;
    }

    public synchronized long remainingBlocks() {
        return remainingBlocks;
    }

    public synchronized double remainingPercent() {
        // A state with no blocks counts as full. With 250 of 1000 blocks remaining this gives
        // 25.0.
        return totalBlocks <= 0 ? 100.0 : remainingBlocks * 100.0 / totalBlocks;
    }

    public synchronized ResetPlan rollPlan(MineDefinition mine, RandomGenerator random) {
        return ResetPlanner.plan(mine, cycles, random);
    }

    /** Replaces plan references to a renamed variant and moves its step cycle. */
    public synchronized void renameVariant(String from, String to) {
        // Only references to the renamed variant change, and each keeps its index: gold#2 becomes
        // ore#2 when gold is renamed to ore.
        lastPlan = new ResetPlan(lastPlan.steps().stream()
                .map(ref -> ref.variant().equals(from) ? new ResetPlan.StepRef(to, ref.index()) : ref)
                .toList());
        Integer cycle = cycles.remove(ResetPlanner.stepsCycleKey(from));
        if (cycle != null) cycles.put(ResetPlanner.stepsCycleKey(to), cycle);
    }

    /** Swaps two steps of a variant in the last plan. */
    public synchronized void swapSteps(String variant, int a, int b) {
        // With a=1 and b=3, references to steps 1 and 3 of this variant trade indexes. References
        // to other variants and other steps are kept.
        lastPlan = new ResetPlan(lastPlan.steps().stream()
                .map(r -> !r.variant().equals(variant) ? r
                        : r.index() == a ? new ResetPlan.StepRef(variant, b)
                        : r.index() == b ? new ResetPlan.StepRef(variant, a) : r)
                .toList());
    }

    public synchronized void recordReset(ResetPlan plan, long time, long blocks) {
        this.lastPlan = plan;
        this.lastReset = time;
        this.totalBlocks = blocks;
        this.remainingBlocks = blocks;
        // Placement records are dropped on each reset, and the remaining count starts equal to the
        // total.
        this.placed.clear();
    }

    /** Marks a block the plugin placed, recording the kind of block. */
    public synchronized void placed(Pos pos, String type) {
        // Once the cap is reached, new positions are ignored, but a position already tracked can
        // still change its kind.
        if (placed.size() < MAX_PLACED || placed.containsKey(pos)) {
            placed.put(pos, type);
        }
    }

    /** Whether the block at the position was placed by the plugin as the given kind. */
    public synchronized boolean isPlaced(Pos pos, String type) {
        // An untracked position yields null, so the result is false.
        return type.equals(placed.get(pos));
    }

    /** A placed block is gone. */
    public synchronized void unplaced(Pos pos) {
        placed.remove(pos);
    }

    synchronized Map<Pos, String> placedBlocks() {
        return placed;
    }

    public synchronized int placedCount() {
        return placed.size();
    }

    /** Restarts the reset timer without touching the area. */
    public synchronized void skipReset(long time) {
        lastReset = time;
    }

    /** A block of the mine was broken: counts the remaining blocks down. */
    public synchronized long blockBroken() {
        // Floors at zero, so extra breaks after the count runs out keep returning 0.
        if (remainingBlocks > 0) remainingBlocks--;
        return remainingBlocks;
    }

    synchronized void load(Map<String, Integer> cycles, ResetPlan lastPlan, long lastReset,
                           long totalBlocks, long remainingBlocks, Map<Pos, String> placed) {
        this.placed.clear();
        // The maps are replaced wholesale. The placement cap is not checked here; MineStateIO.read
        // enforces it.
        this.placed.putAll(placed);
        this.cycles.clear();
        this.cycles.putAll(cycles);
        this.lastPlan = lastPlan;
        this.lastReset = lastReset;
        this.totalBlocks = totalBlocks;
        // Remaining is clamped to the total, so a file with 1200 remaining of 1000 loads as 1000.
        this.remainingBlocks = Math.min(remainingBlocks, totalBlocks);
    }
}
