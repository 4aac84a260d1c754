/*
 * Base for three Skript mine events; each subclass only supplies the wording used in toString.
 * check passes every event when no mine list was written, and otherwise passes only events whose
 * mine name appears in the list.
 */
package me.evsalix.catamines.skript;

import ch.njol.skript.lang.Literal;
import ch.njol.skript.lang.SkriptEvent;
import ch.njol.skript.lang.SkriptParser;

import java.util.Arrays;

import me.evsalix.catamines.api.event.CataMineBlockBreakEvent;
import me.evsalix.catamines.api.event.CataMineResetCompleteEvent;
import me.evsalix.catamines.api.event.CataMineResetEvent;

import org.bukkit.event.Event;
import org.jetbrains.annotations.Nullable;

/**
 * The mine reset, mine reset complete and mine block break events, optionally filtered to the
 * named mines.
 */
public abstract class EvtMine extends SkriptEvent {

    /**
     * Null means no mine filter was given.
     */
    private @Nullable Literal<String> mines;

    @Override
    @SuppressWarnings("unchecked")
    public boolean init(final Literal<?>[] args, final int matchedPattern, final SkriptParser.ParseResult parseResult) {
        mines = (Literal<String>) args[0];
        return true;
    }

    @Override
    public boolean check(final Event event) {
        if (mines == null) return true;
        final String name = mineName(event);
        // Names are matched case-insensitively against any literal in the list. An event of
        // another type yields no name, so it fails whenever a filter is present.
        return name != null && Arrays.stream(mines.getAll()).anyMatch(name::equalsIgnoreCase);
    }

    private static @Nullable String mineName(final Event event) {
        // Each supported event type exposes its own getMineName, so the switch picks the matching
        // one.
        return switch (event) {
            case CataMineResetEvent e -> e.getMineName();
            case CataMineResetCompleteEvent e -> e.getMineName();
            case CataMineBlockBreakEvent e -> e.getMineName();
            default -> null;
        };
    }

    protected abstract String what();

    @Override
    public String toString(final @Nullable Event event, final boolean debug) {
        // The mine filter is appended only when one was given, as in "mine reset of quarry".
        return what() + (mines == null ? "" : " of " + mines.toString(event, debug));
    }

    public static final class Reset extends EvtMine {
        @Override
        protected String what() {
            return "mine reset";
        }
    }

    public static final class ResetComplete extends EvtMine {
        @Override
        protected String what() {
            return "mine reset complete";
        }
    }

    public static final class BlockBreak extends EvtMine {
        @Override
        protected String what() {
            return "mine block break";
        }
    }
}
