/*
 * Holds one mine's swappable definition, its state, a per-key cooldown table and a lock-free flag
 * that lets only one reset run at a time. A reset starts with tryStartReset, records its plan with
 * placing and ends with finishReset; currentPlan prefers the in-flight plan over the state's last
 * plan.
 */
package me.evsalix.catamines.runtime;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import me.evsalix.catamines.engine.ResetPlan;
import me.evsalix.catamines.model.MineDefinition;

import org.jetbrains.annotations.Nullable;

/**
 * One loaded mine: its definition, its live state, and the reset/cooldown gates.
 */
public final class Mine {

    /**
     * Volatile so that a definition swapped by setDefinition is seen by other threads without
     * locking.
     */
    private volatile MineDefinition definition;
    private final MineState state;
    private final AtomicBoolean resetting = new AtomicBoolean();
    /** Plan being placed by the reset in progress, if any. */
    @Nullable
    private volatile ResetPlan placing;
    /** Cooldown keys → expiry time. */
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();

    Mine(MineDefinition definition, MineState state) {
        this.definition = Objects.requireNonNull(definition);
        this.state = Objects.requireNonNull(state);
    }

    public String name() {
        return definition.name();
    }

    public MineDefinition definition() {
        return definition;
    }

    void setDefinition(MineDefinition definition) {
        this.definition = Objects.requireNonNull(definition);
    }

    public MineState state() {
        return state;
    }

    public boolean onCooldown(String key, long now) {
        Long until = cooldowns.get(key);
        return until != null && until > now;
    }

    public void startCooldown(String key, long until, long now) {
        // Pruning only begins past 1,000 keys. It drops entries whose expiry is at or before now,
        // which matches onCooldown treating until == now as expired.
        if (cooldowns.size() > 1_000) {
            // Prune expired entries so the map does not grow without bound.
            cooldowns.values().removeIf(u -> u <= now);
        }
        cooldowns.put(key, until);
    }

    /** @return true if this call won the right to reset (no reset was in flight). */
    public boolean tryStartReset() {
        return resetting.compareAndSet(false, true);
    }

    /** Records the plan currently being placed. */
    public void placing(ResetPlan plan) {
        this.placing = plan;
    }

    /** Clears the plan being placed before {@code resetting} drops. */
    public void finishReset() {
        // Clearing placing first means a reset that wins tryStartReset right after the flag drops
        // cannot have its plan wiped by this call.
        placing = null;
        resetting.set(false);
    }

    /**
     * The plan being placed mid-reset; otherwise the one the last reset left.
     */
    public ResetPlan currentPlan() {
        // Read once into a local so that a concurrent finishReset cannot null it between the check
        // and the return.
        ResetPlan plan = placing;
        return plan != null ? plan : state.lastPlan();
    }

    public boolean isResetting() {
        return resetting.get();
    }
}
