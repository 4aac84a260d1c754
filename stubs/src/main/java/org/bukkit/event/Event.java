// Stand-in: something that happened; callEvent hands it to every registered listener.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean async) {
        this.async = async;
    }

    public boolean isAsynchronous() {
        return async;
    }

    public abstract HandlerList getHandlers();

    /** Fires the event; false when a listener cancelled it. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable c && c.isCancelled());
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
