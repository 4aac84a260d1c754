/*
 * Sends a mine's warning and reset chat messages to players near it and builds its per-viewer
 * countdown text. Each uses the mine's own text from its settings when set, else a default
 * Message, always with a mine-name placeholder and a time placeholder.
 */
package me.evsalix.catamines.reset;

import java.util.function.Consumer;

import me.evsalix.catamines.lang.Lang;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.rules.RuleContext;
import me.evsalix.catamines.rules.RuleDispatcher;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.worldedit.CompiledMine;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/** Warning and reset messages, plus the mine-area broadcast radius. */
final class Broadcasts {

    private Broadcasts() {
    }

    /**
     * The trigger name "warning" picks the rule context used for the mine's own placeholders.
     */
    static void warning(Mine mine, CompiledMine compiled, long seconds) {
        String own = compiled.definition().settings().warningText();
        forPlayersNear(compiled, player -> player.sendMessage(
                text(own, Message.MINE_WARNING, mine, compiled, player, "warning", seconds)));
    }

    /**
     * The time placeholder gets 0 seconds.
     */
    static void reset(Mine mine, CompiledMine compiled) {
        String own = compiled.definition().settings().resetText();
        forPlayersNear(compiled, player -> player.sendMessage(
                text(own, Message.MINE_RESET, mine, compiled, player, "reset", 0)));
    }

    /** The countdown text shown to one viewer. */
    static Component countdown(Mine mine, CompiledMine compiled, Player player, long secondsLeft) {
        return text(compiled.definition().settings().countdownText(), Message.MINE_COUNTDOWN, mine,
                compiled, player, "countdown", secondsLeft);
    }

    /**
     * An unset broadcastDistance is passed to isNear as 0.
     */
    static void forPlayersNear(CompiledMine compiled, Consumer<Player> action) {
        Double distance = compiled.definition().settings().broadcastDistance();
        double d = distance == null ? 0 : distance;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (compiled.isNear(player.getLocation(), d)) action.accept(player);
        }
    }

    /** A mine's own text, else the fallback message. */
    private static Component text(@Nullable String own, Message fallback, Mine mine,
            CompiledMine compiled, Player player, String trigger, long seconds) {
        // The display name is parsed separately for each viewer.
        TagResolver name = Placeholder.component("mine",
                Lang.get().parseName(compiled.definition().displayName(), player));
        TagResolver time = Lang.get().time(seconds, player);

        // The default message gets the name and time placeholders but no rule placeholders.
        if (own == null) return fallback.component(player, name, time);

        // Resolve the mine's own placeholders before parsing.
        RuleContext ctx = RuleDispatcher.playerContext(trigger, mine, compiled, player);
        // Resolved text is parsed for this player with the same name and time placeholders.
        return Lang.get().parseSettingText(ctx.resolveText(own, ctx.triggerTarget()), player, name, time);
    }
}
