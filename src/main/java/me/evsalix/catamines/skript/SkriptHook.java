/*
 * Registers CataMines syntax with Skript as an addon tied to the plugin. `enable` first checks
 * that Skript still accepts registrations and then calls `register`. `register` adds three events,
 * four event values, one effect, four expressions and one condition through the addon's
 * registries. Any failure during this is logged as a warning and reported as `false`, so the
 * plugin can keep running without the bridge.
 */
package me.evsalix.catamines.skript;

import ch.njol.skript.Skript;
import ch.njol.skript.util.Timespan;

import java.util.logging.Level;

import me.evsalix.catamines.api.event.CataMineBlockBreakEvent;
import me.evsalix.catamines.api.event.CataMineResetCompleteEvent;
import me.evsalix.catamines.api.event.CataMineResetEvent;

import org.bukkit.block.Block;
import org.bukkit.plugin.java.JavaPlugin;
import org.skriptlang.skript.addon.SkriptAddon;
import org.skriptlang.skript.bukkit.lang.eventvalue.EventValue;
import org.skriptlang.skript.bukkit.lang.eventvalue.EventValueRegistry;
import org.skriptlang.skript.bukkit.registration.BukkitSyntaxInfos;
import org.skriptlang.skript.registration.DefaultSyntaxInfos;
import org.skriptlang.skript.registration.SyntaxInfo;
import org.skriptlang.skript.registration.SyntaxRegistry;

/**
 * Wires the Skript bridge: registers the CataMines events, event values,
 * effects, expressions and conditions with Skript.
 */
public final class SkriptHook {

    private SkriptHook() {
    }

    /**
     * Returns true only when every registration in `register` completed. Each failure path logs a
     * warning and returns false rather than throwing.
     */
    public static boolean enable(JavaPlugin plugin) {
        try {
            // Skript only takes new syntax while its registration window is open, so registering
            // after that would fail. The check comes first so that case gets its own message.
            if (!Skript.isAcceptRegistrations()) {
                plugin.getLogger().warning(
                        "Skript support is off: Skript isn't accepting new syntax anymore");
                return false;
            }
            register(plugin);
            plugin.getLogger().info("Skript support is on");
            return true;
        } catch (LinkageError e) {
            plugin.getLogger().warning(
                    "Skript support is off: this Skript version isn't supported (needs 2.15 or newer): " + e);
            return false;
        } catch (RuntimeException e) {
            // Any other runtime failure thrown while building or registering syntax ends up here.
            // Some syntax may already have been registered when it happens.
            plugin.getLogger().log(Level.WARNING, "Skript support is off: registering the syntax failed", e);
            return false;
        }
    }

    /**
     * Precondition: Skript is accepting registrations. All syntax below goes through the addon
     * registered under the plugin's class and name.
     */
    private static void register(final JavaPlugin plugin) {
        final org.skriptlang.skript.Skript skript = Skript.instance();
        final SkriptAddon addon =
                skript.registerAddon(plugin.getClass(), plugin.getName());
        final SyntaxRegistry syntax = addon.syntaxRegistry();

        // Each event entry pairs a Skript event class and its supplier with the Bukkit event it
        // listens to and its patterns. Brackets mark optional words, so both "mine reset" and
        // "catamines mine resetting of ..." match.
        syntax.register(BukkitSyntaxInfos.Event.KEY, BukkitSyntaxInfos.Event.builder(EvtMine.Reset.class, "Mine Reset")
                .supplier(EvtMine.Reset::new)
                .addEvent(CataMineResetEvent.class)
                .addPatterns("[cata[mines]] mine reset[ting] [of %-strings%]")
                .addDescription("Before a mine resets. Cancel the event to skip the reset.")
                .addExamples("on mine reset of \"diamonds\":", "\tbroadcast \"%event-string% resets!\"")
                .build());

        syntax.register(BukkitSyntaxInfos.Event.KEY,
                BukkitSyntaxInfos.Event.builder(EvtMine.ResetComplete.class, "Mine Reset Complete")
                        .supplier(EvtMine.ResetComplete::new)
                        .addEvent(CataMineResetCompleteEvent.class)
                        .addPatterns("[cata[mines]] mine reset (complete|done|finish[ed]) [of %-strings%]")
                        .addDescription("After a mine has been reset and filled.")
                        .build());

        syntax.register(BukkitSyntaxInfos.Event.KEY,
                BukkitSyntaxInfos.Event.builder(EvtMine.BlockBreak.class, "Mine Block Break")
                        .supplier(EvtMine.BlockBreak::new)
                        .addEvent(CataMineBlockBreakEvent.class)
                        .addPatterns("[cata[mines]] mine [block] break [(of|in) %-strings%]")
                        .addDescription(
                                "A player breaks a block of a mine, before the mine's rules and custom drops. "
                                        + "Cancelling skips those (the block still breaks).")
                        .build());

        // Exposes the mine name as a string value on all three events, plus the broken block on
        // the block-break event. Each lambda gets the event typed as the class its value is
        // registered for.
        final var values = addon.registry(EventValueRegistry.class);
        values.register(EventValue.simple(CataMineResetEvent.class, String.class,
                event -> event.getMineName()));
        values.register(EventValue.simple(CataMineResetCompleteEvent.class, String.class,
                event -> event.getMineName()));
        values.register(EventValue.simple(CataMineBlockBreakEvent.class, String.class,
                event -> event.getMineName()));
        values.register(EventValue.simple(CataMineBlockBreakEvent.class, Block.class,
                event -> event.getBlock()));

        // One effect; its pattern takes one or more mine names.
        syntax.register(SyntaxRegistry.EFFECT, SyntaxInfo.builder(EffResetMine.class)
                .supplier(EffResetMine::new)
                .addPatterns("reset [the] [cata[mines]] mine[s] %strings%")
                .build());

        syntax.register(SyntaxRegistry.EXPRESSION, DefaultSyntaxInfos.Expression.builder(ExprResetCause.class, String.class)
                .supplier(ExprResetCause::new)
                .addPatterns("[the] [mine] reset cause")
                .build());

        // The patterns come from `ExprMineNumber.PATTERNS` rather than being written here.
        syntax.register(SyntaxRegistry.EXPRESSION, DefaultSyntaxInfos.Expression.builder(ExprMineNumber.class, Number.class)
                .supplier(ExprMineNumber::new)
                .addPatterns(ExprMineNumber.PATTERNS)
                .build());

        syntax.register(SyntaxRegistry.EXPRESSION, DefaultSyntaxInfos.Expression.builder(ExprTimeUntilReset.class, Timespan.class)
                .supplier(ExprTimeUntilReset::new)
                .addPatterns("[the] time (until|before) [the] [next] reset of [the] mine %string%")
                .build());

        // Two alternative phrasings for the same list of mine names.
        syntax.register(SyntaxRegistry.EXPRESSION, DefaultSyntaxInfos.Expression.builder(ExprAllMines.class, String.class)
                .supplier(ExprAllMines::new)
                .addPatterns("[the] [names of [all]] [the] [cata[mines]] mines", "all [[of] the] [cata[mines]] mines")
                .build());

        // The first pattern is the affirmative form and the second the negated one. Both take a
        // list of locations and a single mine name.
        syntax.register(SyntaxRegistry.CONDITION, SyntaxInfo.builder(CondInMine.class)
                .supplier(CondInMine::new)
                .addPatterns("%locations% (is|are) (in|inside) [the] mine %string%",
                        "%locations% (isn't|is not|aren't|are not) (in|inside) [the] mine %string%")
                .build());
    }
}
