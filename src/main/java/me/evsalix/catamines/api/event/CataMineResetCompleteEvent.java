/*
 * A non-cancellable Bukkit event that reports a finished mine reset. It carries the mine, the
 * ResetCause that triggered it, the variant names that were placed and the number of blocks
 * filled. Every field is fixed in the constructor, so the event is read-only once built.
 */
package me.evsalix.catamines.api.event;

import java.util.List;

import me.evsalix.catamines.api.ResetCause;
import me.evsalix.catamines.runtime.Mine;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fires once a mine reset has finished placing all of the blocks.
 */
public class CataMineResetCompleteEvent extends Event {

    /**
     * One handler list per event class. Both getHandlers and the static getHandlerList return it,
     * as Bukkit requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Mine mine;
    private final ResetCause cause;
    private final List<String> variants;
    private final long blocks;

    public CataMineResetCompleteEvent(Mine mine, ResetCause cause, List<String> variants, long blocks) {
        this.mine = mine;
        this.cause = cause;
        // The copy is unmodifiable and detached from the caller's list. List.copyOf throws
        // NullPointerException if the list or any element is null.
        this.variants = List.copyOf(variants);
        this.blocks = blocks;
    }

    /** The {@link Mine} that was reset. */
    public Mine getMine() {
        return mine;
    }

    /** The {@link Mine#name() name} of the mine that was reset. */
    public String getMineName() {
        return mine.name();
    }

    /** What triggered the reset. */
    public ResetCause getCause() {
        return cause;
    }

    /** The variant names placed by the reset (an unmodifiable copy). */
    public List<String> getVariants() {
        return variants;
    }

    /** The number of blocks the reset filled in. */
    public long getBlocks() {
        return blocks;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
