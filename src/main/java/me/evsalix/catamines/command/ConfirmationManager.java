/*
 * Holds at most one pending dangerous action per sender, keyed by sender name so the console and
 * players alike can confirm. request stores the action and tells the sender how many mines it
 * touches; confirm runs and drops it. A request not confirmed within EXPIRY is dropped.
 */
package me.evsalix.catamines.command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.evsalix.catamines.lang.Message;

import org.bukkit.command.CommandSender;

/** Pending actions awaiting {@code /catamines confirm}. */
public final class ConfirmationManager {

    /** How long a request waits for its confirmation, in milliseconds (the footer says 30 seconds). */
    private static final long EXPIRY = 30_000L;

    private record Pending(Runnable action, long expiresAt) {
    }

    private static final Map<String, Pending> PENDING = new ConcurrentHashMap<>();

    private ConfirmationManager() {
    }

    /** Holds {@code action} until the sender confirms, replacing any earlier request of theirs. */
    public static void request(CommandSender sender, int count, Runnable action) {
        PENDING.put(sender.getName(), new Pending(action, System.currentTimeMillis() + EXPIRY));
        Message.CONFIRM_HEADER.send(sender, count);
        Message.CONFIRM_FOOTER.send(sender);
    }

    /** Runs the sender's pending action; false when none is waiting or it expired. */
    public static boolean confirm(CommandSender sender) {
        Pending pending = PENDING.remove(sender.getName());
        if (pending == null || System.currentTimeMillis() > pending.expiresAt()) {
            return false;
        }
        pending.action().run();
        return true;
    }
}
