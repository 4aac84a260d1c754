/*
 * A cancellable Bukkit event fired before a mine reset places any block. It carries the mine and
 * the ResetCause; a listener that cancels it stops the reset.
 */
package me.evsalix.catamines.api.event;

import me.evsalix.catamines.api.ResetCause;
import me.evsalix.catamines.runtime.Mine;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fires when a mine is about to reset. Cancellable: a cancelled reset places no block.
 */
public class CataMineResetEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Mine mine;
    private final ResetCause cause;
    private boolean cancelled;

    public CataMineResetEvent(Mine mine, ResetCause cause) {
        this.mine = mine;
        this.cause = cause;
    }

    /** The {@link Mine} about to reset. */
    public Mine getMine() {
        return mine;
    }

    /** The {@link Mine#name() name} of the mine about to reset. */
    public String getMineName() {
        return mine.name();
    }

    /** What triggered the reset. */
    public ResetCause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
