/*
 * Carries everything a running rule can read and fills placeholders from it. The record's fields
 * hold the trigger, mine, variant, player, location, block type and event; extra holds everything
 * else as strings. resolve first fills the context's own placeholders through Placeholders.apply,
 * masking any '%' in the filled values. It then lets PlaceholderAPI expand what remains, if that
 * plugin is enabled, and finally unmasks. resolveText does the same for messages: it converts
 * legacy colours first and prefers the text copies of parameters. withExtra and later return
 * modified copies, so a context is never changed after it is built.
 */
package me.evsalix.catamines.rules;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.regex.Matcher;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.engine.rules.Placeholders;
import me.evsalix.catamines.lang.Lang;
import me.evsalix.catamines.lang.LegacyColors;
import me.evsalix.catamines.lang.SafeText;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.runtime.Variables;
import me.evsalix.catamines.utils.helper.CompatibilityProvider;
import me.evsalix.catamines.worldedit.CompiledMine;
import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockEvent;
import org.jetbrains.annotations.Nullable;

/**
 * What a running rule knows about what happened. Placeholders are resolved against this
 * when the rule runs.
 *
 * @param trigger   which trigger started the rule, see {@link RuleDispatcher}
 * @param mine      the mine the rule runs for
 * @param player    the player involved, or {@code null} when nobody is (a warning going out)
 * @param blockType the block involved, for block triggers
 * @param event     the event itself; {@code null} outside one
 * @param extra     the rest: {@code reset.cause}, {@code warning.seconds}, {@code repeat.number},
 *                  parameters of a called rule…
 */
public record RuleContext(
        String trigger,
        Mine mine,
        CompiledMine compiled,
        /** The variant this is for, or null. */
        @Nullable String variant,
        @Nullable Player player,
        Location location,
        @Nullable String blockType,
        @Nullable BlockEvent event,
        Map<String, String> extra
) {
    /**
     * Prefix for the message copy of an extra value; RuleCallAction writes "text:param.NAME"
     * entries with it.
     */
    public static final String TEXT_FORM = "text:";
    private static final char PERCENT = '\ue000';

    public RuleContext {
        // Map.copyOf makes extra unmodifiable and detached from the caller's map, and it throws
        // NullPointerException on null keys or values, so every extra value must be non-null.
        extra = Map.copyOf(extra);
    }

    /** The same context with more extra values added. */
    public RuleContext withExtra(final Map<String, String> more) {
        // Later values win, e.g. each repeat replaces repeat.number while keeping the rest.
        final Map<String, String> merged = new HashMap<>(this.extra);
        merged.putAll(more);
        return new RuleContext(this.trigger, this.mine, this.compiled, this.variant, this.player,
                this.location, this.blockType, this.event, merged);
    }

    /** The same context without the event, for running after the event has ended. */
    public RuleContext later() {
        // Returns this same instance when there is no event, since nothing would change.
        return this.event == null ? this : new RuleContext(this.trigger, this.mine, this.compiled,
                this.variant, this.player, this.location, this.blockType, null, this.extra);
    }

    /** The trigger's player as a target, at their location, or at this location when there is none. */
    public Target triggerTarget() {
        // Without a player the target sits at the context's location, such as a mine center for
        // reset or timer triggers.
        return new Target(this.player, this.player != null ? this.player.getLocation() : this.location);
    }

    /** Resolves the context's placeholders and, when enabled, PlaceholderAPI's in a line. */
    public String resolve(final String text, @Nullable final Target target) {
        return resolve(text, target, false);
    }

    /**
     * The resolution for a <em>message</em>: legacy colour codes are turned into MiniMessage
     * first, and values are filled in as text.
     */
    public String resolveText(final String text, @Nullable final Target target) {
        // Only the template is converted from legacy colours; values filled in afterwards are not
        // converted.
        return resolve(LegacyColors.toMiniMessage(text), target, true);
    }

    private String resolve(final String text, @Nullable final Target target, final boolean forText) {
        // '%' in filled-in values is masked so PlaceholderAPI doesn't expand it; unmasked at the end.
        String out = Placeholders.apply(text, key -> {
            // Unknown keys give null, which Placeholders.apply receives as having no value.
            final @Nullable String value = forText ? this.textPlaceholder(key, target) : this.placeholder(key, target);
            return value == null ? null : value.replace('%', PERCENT);
        });

        // Without a '%' there is nothing PlaceholderAPI can expand.
        if (CompatibilityProvider.isPapiEnabled() && out.indexOf('%') >= 0) {
            // PlaceholderAPI is asked for the target's player, else the trigger's player, which
            // may also be null.
            final @Nullable Player papi = target != null && target.player() != null ? target.player() : this.player;
            final Matcher matcher = PlaceholderAPI.getPlaceholderPattern().matcher(out);
            final StringBuilder sb = new StringBuilder();
            while (matcher.find()) {
                String value = PlaceholderAPI.setPlaceholders(papi, matcher.group());
                // Only a token PlaceholderAPI actually changed is passed through SafeText,
                // coloured for messages and argument-escaped otherwise; unknown tokens stay as
                // written.
                if (!value.equals(matcher.group())) value = forText ? SafeText.colored(value) : SafeText.inArgument(value);
                // quoteReplacement keeps '$' and '\' in the value from being read as group
                // references by appendReplacement.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(value.replace('%', PERCENT)));
            }
            matcher.appendTail(sb);
            out = sb.toString();
        }
        // Restores every masked '%', both from context values and from PlaceholderAPI results.
        return out.replace(PERCENT, '%');
    }

    /**
     * A placeholder's value for a message: the display name as MiniMessage, a parameter's
     * text copy when it has one, and anything else as plain text.
     */
    @Nullable
    private String textPlaceholder(final String key, @Nullable final Target target) {
        // For messages the display name is rendered as MiniMessage for the viewing player, the
        // target's if any, else the trigger's.
        if (key.equals("mine.display-name")) {
            final @Nullable Player player = target != null && target.player() != null ? target.player() : this.player;
            return Lang.get().nameAsMiniMessage(this.mine.definition().displayName(), player);
        }
        // A parameter with a text copy uses it; parameters without one fall through to the plain
        // value.
        if (key.startsWith("param.") && this.extra.containsKey(RuleContext.TEXT_FORM + key)) {
            return this.extra.get(RuleContext.TEXT_FORM + key);
        }
        final @Nullable String value = this.placeholder(key, target);
        // Everything else is the plain value passed through SafeText.plain; null stays null.
        return value == null ? null : SafeText.plain(value);
    }

    @Nullable
    private String placeholder(final String key, @Nullable final Target target) {
        // Known keys come first; any other key is read from extra, so null means the key is
        // unknown here.
        return switch (key) {
            // The player who started the rule.
            case "trigger.name" -> this.player == null ? null : this.player.getName();
            case "trigger.uuid" -> this.player == null ? null : this.player.getUniqueId().toString();
            case "target.name" -> target != null && target.player() != null ? target.player().getName() : null;
            case "mine.name" -> this.mine.name();
            case "mine.display-name" -> this.mine.definition().displayName();
            case "mine.remaining" -> String.valueOf(this.mine.state().remainingBlocks());
            case "mine.total" -> String.valueOf(this.mine.state().totalBlocks());
            // Mined is total minus remaining, e.g. 1000 total and 250 remaining give 750.
            case "mine.mined" -> String.valueOf(this.mine.state().totalBlocks() - this.mine.state().remainingBlocks());
            // Rounded to a whole percent.
            case "mine.remaining-percent" -> String.valueOf(Math.round(this.mine.state().remainingPercent()));
            // Counts online players whose location lies inside the compiled mine, walking every
            // online player each time it is resolved.
            case "mine.players" -> String.valueOf(Bukkit.getOnlinePlayers().stream()
                    .filter(player -> this.compiled.contains(player.getLocation())).count());
            case "variant.name" -> this.variant;
            // Strips the namespace and lowercases, e.g. "minecraft:stone" becomes "stone"; without
            // a colon indexOf gives -1, so the whole id is kept.
            case "block.type" -> this.blockType == null ? null : this.blockType.substring(this.blockType.indexOf(':') + 1).toLowerCase(Locale.ROOT);
            case "block.x" -> String.valueOf(this.location.getBlockX());
            case "block.y" -> String.valueOf(this.location.getBlockY());
            case "block.z" -> String.valueOf(this.location.getBlockZ());
            // Time until the next reset, in a time style or as seconds.
            case "mine.next-reset", "mine.next-reset-short", "mine.next-reset-long",
                 "mine.next-reset-seconds" -> {
                final OptionalLong seconds = CataMines.getInstance().getResetScheduler().secondsUntilReset(this.mine, System.currentTimeMillis());
                // With no scheduled reset the value is "-"; the -seconds form gives a bare number.
                yield seconds.isEmpty() ? "-"
                        : key.endsWith("-seconds") ? String.valueOf(seconds.getAsLong())
                        : this.time(seconds.getAsLong(), key.substring("mine.next-reset".length()), target);
            }
            case "warning.time", "warning.time-short", "warning.time-long" -> {
                final @Nullable String seconds = this.extra.get("warning.seconds");
                // warning.seconds is written from a long by RuleDispatcher.fireWarning, so
                // parseLong reads it back; outside warnings it is absent and the result is null.
                yield seconds == null ? null : this.time(Long.parseLong(seconds), key.substring("warning.time".length()), target);
            }
            default -> {
                if (key.startsWith("var.")) {
                    yield this.variable(key.substring("var.".length()), target);
                }
                // Covers values such as reset.cause, hit.left, repeat.number and param.NAME.
                yield this.extra.get(key);
            }
        };
    }

    /** A duration in the viewer's language, in the given style or as a clock. */
    private String time(final long seconds, final String style, @Nullable final Target target) {
        final @Nullable Player player = target != null && target.player() != null ? target.player() : this.player;
        // An empty style means clock; otherwise the leading '-' of the suffix is removed.
        return Lang.get().time(seconds, style.isEmpty() ? "clock" : style.substring(1), player);
    }

    /** A variable's value for a {@code var.} placeholder, or null when the name can't be read. */
    @Nullable
    private String variable(final String written, @Nullable final Target target) {
        final Variables.Ref ref;
        try {
            // A name Variables.parse rejects yields null instead of an exception, leaving the
            // placeholder unresolved.
            ref = Variables.parse(written);
        } catch (final IllegalArgumentException e) {
            return null;
        }
        // Looked up per mine and per player; the player id may be null when nobody is involved.
        final String value = CataMines.getInstance().getVariables().get(ref, this.mine.name(), this.playerId(target));
        // An unset variable reads as 0.
        return value == null ? "0" : value;
    }

    /** The player a personal-variable action is about: whoever it targets, or whoever triggered. */
    @Nullable
    public UUID playerId(@Nullable final Target target) {
        // Same choice as elsewhere: the target's player first, then the trigger's, else null.
        final @Nullable Player player = target != null && target.player() != null ? target.player() : this.player;
        return player == null ? null : player.getUniqueId();
    }

    /** What a rule can act on: a player, if any, and a location. */
    public record Target(@Nullable Player player, Location location) {

    }
}
