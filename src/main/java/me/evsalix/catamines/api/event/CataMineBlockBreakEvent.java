/*
 * A cancellable Bukkit player event that wraps a BlockBreakEvent together with the mine and the
 * pattern variant at the broken position. The constructor stores all three. The getters read them
 * back, with getBlock delegating to the wrapped event and getMineName to the mine. Cancellation is
 * only a flag held on this object; the code here never copies it onto the wrapped BlockBreakEvent.
 */
package me.evsalix.catamines.api.event;

import me.evsalix.catamines.runtime.Mine;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerEvent;
import org.jetbrains.annotations.NotNull;

/**
 * A player broke a block belonging to a CataMines mine.
 *
 * <p>Carries the mine, the pattern variant at the broken position and the underlying
 * {@link BlockBreakEvent}. Cancellable.
 */
public class CataMineBlockBreakEvent extends PlayerEvent implements Cancellable {
    /**
     * Shared by every instance. Bukkit looks it up through the static getHandlerList, so
     * getHandlers must return this same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Mine mine;
    private final String variant;
    private final BlockBreakEvent breakEvent;
    /**
     * Starts false and changes only through setCancelled.
     */
    private boolean cancelled;

    public CataMineBlockBreakEvent(Player player, Mine mine, String variant, BlockBreakEvent breakEvent) {
        super(player);
        this.mine = mine;
        this.variant = variant;
        this.breakEvent = breakEvent;
    }

    /** The {@link Mine} the broken block belongs to. */
    public Mine getMine() {
        return mine;
    }

    /** The {@link Mine#name() name} of the broken block's mine. */
    public String getMineName() {
        return mine.name();
    }

    /** The pattern variant at the broken position. */
    public String getVariant() {
        return variant;
    }

    /** The block the player broke. */
    public Block getBlock() {
        return breakEvent.getBlock();
    }

    /** The underlying {@link BlockBreakEvent}, exposed for handlers that need deeper context. */
    public BlockBreakEvent getBreakEvent() {
        return breakEvent;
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
