/*
 * Keeps at most one pending chat prompt per player in a concurrent map keyed by UUID. ask
 * registers a prompt with a one-minute timeout task and a Cancel chat button; answer consumes it
 * when the player's chat line arrives, and forget drops it. Whichever path removes the map entry
 * first acts, so timeout, Cancel, answer and forget each take effect at most once per prompt.
 * Callbacks and messages after a reply or a Cancel click are scheduled onto the main server
 * thread.
 */
package me.evsalix.catamines.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import me.evsalix.catamines.lang.Message;

import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Reads one line of chat from a player in place of an input the GUI cannot offer.
 *
 * <p>Offers a Cancel button next to the prompt, and after a minute stops listening on
 * its own.
 */
public final class ChatInput {
    /**
     * 20 ticks per second × 60 seconds = 1200 ticks.
     */
    private static final long TIMEOUT_TICKS = 20L * 60L;

    private record Pending(Consumer<String> onAnswer, Runnable onCancel, BukkitTask timeout) {
    }

    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private ChatInput() {
    }

    /** Prompts {@code player} and runs {@code onAnswer} with their reply on the main thread. */
    public static void ask(
            final Plugin plugin,
            final Player player,
            final Message prompt,
            final Consumer<String> onAnswer,
            final Runnable onCancel,
            final Object... args
    ) {
        player.closeInventory();
        prompt.send(player, args);

        final BukkitTask timeout = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Acts only if a prompt is still pending. A player who has gone offline gets no
            // timeout message.
            if (PENDING.remove(player.getUniqueId()) != null && player.isOnline()) {
                Message.GUI_INPUT_TIMEOUT.send(player);
            }
        }, TIMEOUT_TICKS);

        final Pending pending = new Pending(onAnswer, onCancel, timeout);
        Message.GUI_INPUT_HINT.send(player, Message.GUI_BUTTON_CANCEL.component(player)
                .clickEvent(ClickEvent.callback(audience -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // The two-argument remove succeeds only while the map still holds this
                        // exact Pending, so a Cancel button left from an earlier prompt cannot
                        // cancel a newer one.
                        if (player.isOnline() && PENDING.remove(player.getUniqueId(), pending)) {
                            pending.timeout().cancel();
                            Message.GUI_INPUT_CANCELLED.send(player);
                            pending.onCancel().run();
                        }
                    });
                })));

        // A new prompt replaces any earlier one. The old prompt's timeout is cancelled, and its
        // onCancel never runs.
        final Pending old = PENDING.put(player.getUniqueId(), pending);
        if (old != null) {
            old.timeout().cancel();
        }
    }

    /** Completes a pending prompt. Returns true if one was waiting. */
    static boolean answer(final Plugin plugin, final Player player, final String text) {
        // The entry is removed right away on the calling thread; only the callback is deferred to
        // the main thread.
        final Pending pending = PENDING.remove(player.getUniqueId());
        if (pending == null) {
            return false;
        }
        pending.timeout().cancel();
        final String answer = text.trim();
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                // Typing "cancel", in any letter case, behaves like the Cancel button.
                if (answer.equalsIgnoreCase("cancel")) {
                    Message.GUI_INPUT_CANCELLED.send(player);
                    pending.onCancel().run();
                } else {
                    pending.onAnswer().accept(answer);
                }
            }
        });
        return true;
    }

    static void forget(final Player player) {
        // Drops the prompt without running either callback.
        final Pending pending = PENDING.remove(player.getUniqueId());
        if (pending != null) {
            pending.timeout().cancel();
        }
    }
}
