/*
 * Builds the settings screen for one mine, looked up by name on each draw. Each icon shows the
 * effective value, which the resetter resolves, together with a source line that depends on
 * whether the mine's own value is null. Every click goes through edit, which turns a change to
 * MineSettings into an editMine call in the "settings" scope. Right click, or a drop for the
 * distance, usually writes null so the setting falls back to the defaults. Chat prompts reopen the
 * menu through reopenLater after an answer and after a cancel.
 */
package me.evsalix.catamines.gui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.lang.Lang;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.MineSettings;
import me.evsalix.catamines.model.yaml.Durations;
import me.evsalix.catamines.runtime.Mine;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/** Mine settings screen: the {@link MineSettings} of one mine, each shown with its effective value
 * and whether it comes from the mine or from the defaults. */
public final class MineSettingsMenu extends Menu {

    /**
     * Registry key of the mine. It is used for the lookup, the title, the permission checks and
     * every edit.
     */
    private final String name;

    public MineSettingsMenu(CataMines plugin, Player player, Menu parent, String name) {
        super(plugin, player, parent);
        this.name = name;
    }

    @Override
    protected Component title() {
        return Message.GUI_TITLE_SETTINGS.component(player, name);
    }

    @Override
    protected void draw() {
        // The lookup is repeated on every draw, so a mine removed while the menu is open is caught
        // here.
        Optional<Mine> found = plugin.getMineRegistry().get(name);
        if (found.isEmpty()) {
            // The mine list is opened in a scheduled task, not inside draw. The return skips
            // placing any icons.
            Bukkit.getScheduler().runTask(plugin, () -> new MineListMenu(plugin, player).open());
            return;
        }
        var mine = found.get();
        // own holds only the values set on this mine, with null where a value is inherited. The
        // source line for each icon is taken from it.
        MineSettings own = mine.definition().settings();
        // effective is what the icons display, and toggles and cycles start from it. A click can
        // therefore store a value the mine had only inherited.
        MineSettings effective = plugin.getResetter().effective(mine).settings();

        set(10, toggle(Material.BELL, Icons.SETTINGS_WARNINGS, effective.warnings(), own.warnings()),
                type -> edit("warnings", s -> s.withWarnings(flip(type, effective.warnings()))));

        set(12, Icons.item(Material.CLOCK, Icons.SETTINGS_WARNING_TIMES, player,
                times(effective.warningTimes()), source(own.warningTimes())), type -> {
            // Right click writes null so the defaults apply again. Any other click opens the chat
            // prompt, but only if allowed("settings", name) passes.
            if (type.isRightClick()) edit("warning-times default", s -> s.withWarningTimes(null));
            else if (allowed("settings", name)) {
                ChatInput.ask(plugin, player, Message.GUI_PROMPT_WARNING_TIMES, answer -> {
                    // parseTimes returns null for input it rejects, and then nothing is stored.
                    // "default" returns an empty list, which is stored as null. So typing
                    // "default" clears the mine's times just like a right click.
                    var times = parseTimes(answer);
                    if (times == null) Message.GUI_INVALID_TIMES.send(player, answer);
                    else edit("warning-times " + answer,
                            s -> s.withWarningTimes(times.isEmpty() ? null : times));
                    // The menu is reopened after both valid and invalid answers. The second
                    // callback reopens it on cancel.
                    reopenLater();
                }, this::reopenLater);
            }
        });

        // A null countdown is shown and cycled as NONE. A non-right click stores the next constant
        // in declaration order. The modulo wraps the last constant back to the first. Right click
        // stores null. The icon glows whenever the mode is not NONE.
        var countdown = effective.countdown() == null ? MineSettings.Countdown.NONE : effective.countdown();
        set(14, Icons.glow(Icons.item(countdown == MineSettings.Countdown.BOSSBAR ? Material.DRAGON_HEAD
                : Material.OAK_SIGN, Icons.SETTINGS_COUNTDOWN, player,
                        countdown(player, countdown), source(own.countdown())),
                countdown != MineSettings.Countdown.NONE),
                type -> edit("countdown", s -> s.withCountdown(type.isRightClick() ? null
                        : MineSettings.Countdown.values()[(countdown.ordinal() + 1)
                                % MineSettings.Countdown.values().length])));

        set(16, toggle(Material.PAPER, Icons.SETTINGS_RESET_MESSAGE, effective.resetMessage(),
                own.resetMessage()),
                type -> edit("reset-message", s -> s.withResetMessage(flip(type, effective.resetMessage()))));

        // A null distance is shown and stepped as 0. Left and right step by 1, and shift steps by
        // 5. Decreases are floored at 0, so 3 with shift-right gives max(0, -2) = 0.
        double distance = effective.broadcastDistance() == null ? 0 : effective.broadcastDistance();
        set(28, Icons.item(Material.SPYGLASS, Icons.SETTINGS_DISTANCE, player, MineMenus.number(distance),
                        source(own.broadcastDistance())), type -> {
            // value is null both for drops and for every click type not listed. The branch below
            // tells the two apart.
            Double value = switch (type) {
                case LEFT -> distance + 1;
                case RIGHT -> Math.max(0, distance - 1);
                case SHIFT_LEFT -> distance + 5;
                case SHIFT_RIGHT -> Math.max(0, distance - 5);
                case DROP, CONTROL_DROP -> null;
                default -> null;
            };
            // Only DROP and CONTROL_DROP reset the distance to the default. Other click types,
            // such as a middle click, change nothing.
            if (value != null) {
                edit("broadcast-distance " + MineMenus.number(value), s -> s.withBroadcastDistance(value));
            } else if (type == ClickType.DROP || type == ClickType.CONTROL_DROP) {
                edit("broadcast-distance default", s -> s.withBroadcastDistance(null));
            }
        });

        // Left clicks cycle TOP → NONE → LOCATION → TOP, with null treated as TOP. Right click
        // clears both the mode and the stored position.
        var mode = effective.resetTeleport();
        set(30, Icons.item(Material.ENDER_EYE, Icons.SETTINGS_TELEPORT, player,
                        modeText(mode, effective), source(own.resetTeleport())), type -> {
            if (type.isRightClick()) {
                edit("reset-teleport default", s -> s.withResetTeleport(null, null));
            } else {
                switch (mode == null ? MineSettings.ResetTeleport.TOP : mode) {
                    case TOP -> edit("reset-teleport none",
                            s -> s.withResetTeleport(MineSettings.ResetTeleport.NONE, null));
                    case NONE -> {
                        // Going from NONE to LOCATION captures the player's position at the moment
                        // of the click. x, y and z are rounded to one decimal, and yaw and pitch
                        // to whole numbers.
                        Location at = player.getLocation();
                        var here = new MineSettings.Position(at.getWorld().getName(), round(at.getX()),
                                round(at.getY()), round(at.getZ()),
                                Math.round(at.getYaw()), Math.round(at.getPitch()));
                        edit("reset-teleport location",
                                s -> s.withResetTeleport(MineSettings.ResetTeleport.LOCATION, here));
                    }
                    case LOCATION -> edit("reset-teleport top",
                            s -> s.withResetTeleport(MineSettings.ResetTeleport.TOP, null));
                }
            }
        });

        // Any value other than INVENTORY, including null, is shown and toggled as GROUND. A click
        // switches between the two values, and right click clears to the default.
        var dropsTo = effective.dropsTo() == MineSettings.DropsTo.INVENTORY
                ? MineSettings.DropsTo.INVENTORY : MineSettings.DropsTo.GROUND;
        set(32, Icons.item(dropsTo == MineSettings.DropsTo.INVENTORY ? Material.CHEST : Material.GRASS_BLOCK,
                Icons.SETTINGS_DROPS_TO, player, (dropsTo == MineSettings.DropsTo.INVENTORY
                        ? Message.GUI_DROPS_INVENTORY : Message.GUI_DROPS_GROUND).component(player),
                source(own.dropsTo())),
                type -> edit("drops-to", s -> s.withDropsTo(type.isRightClick() ? null
                        : dropsTo == MineSettings.DropsTo.INVENTORY
                                ? MineSettings.DropsTo.GROUND : MineSettings.DropsTo.INVENTORY)));

        // A null hit display counts as TEXT. It gets the name-tag icon, as does NONE. The mode
        // cycles like the countdown: the next constant wrapping around, or null on right click.
        var hit = effective.hitDisplay() == null ? MineSettings.HitDisplay.TEXT : effective.hitDisplay();
        Material hitIcon = switch (hit) {
            case BOSSBAR -> Material.DRAGON_HEAD;
            case ACTIONBAR -> Material.OAK_SIGN;
            default -> Material.NAME_TAG;
        };
        set(34, Icons.item(hitIcon, Icons.SETTINGS_HIT_DISPLAY, player,
                (switch (hit) {
                    case BOSSBAR -> Message.GUI_HIT_DISPLAY_BOSSBAR;
                    case ACTIONBAR -> Message.GUI_HIT_DISPLAY_ACTIONBAR;
                    case TEXT -> Message.GUI_HIT_DISPLAY_TEXT;
                    case NONE -> Message.GUI_HIT_DISPLAY_NONE;
                }).component(player), source(own.hitDisplay())),
                type -> edit("hit-display", s -> s.withHitDisplay(type.isRightClick() ? null
                        : MineSettings.HitDisplay.values()[(hit.ordinal() + 1)
                                % MineSettings.HitDisplay.values().length])));

        // Break conditions, and the text shown when a break is denied.
        var requires = effective.breakRequiresOrEmpty();
        set(39, Icons.glow(Icons.item(Material.IRON_PICKAXE, Icons.SETTINGS_BREAK_REQUIRES, player,
                requires.size(), source(own.breakRequires())), !requires.isEmpty()), type -> {
            // Right click drops the mine's own conditions. Other clicks open the line editor,
            // seeded with the effective list, which may be null.
            if (type.isRightClick()) edit("break-requires default", s -> s.withBreakRequires(null));
            else breakRequires(effective.breakRequires());
        });
        // A null active text shows the "none" label. Otherwise the text is rendered through Lang
        // for this player.
        var denied = effective.activeBreakDenied();
        set(41, Icons.item(Material.OAK_SIGN, Icons.SETTINGS_BREAK_DENIED, player,
                denied == null ? Message.GUI_SETTING_NONE.component(player)
                        : Lang.get().parseSettingText(denied, player),
                source(own.breakDenied())), type -> {
            if (type.isRightClick()) {
                edit("break-denied default", s -> s.withBreakDenied(null));
            } else if (allowed("settings", name)) {
                ChatInput.ask(plugin, player, Message.GUI_PROMPT_BREAK_DENIED, answer -> {
                    // Typing "none" in any case stores an empty string, not null. The mine then
                    // keeps a value of its own, and its source shows the mine. Right click is the
                    // way back to the inherited text.
                    String value = answer.equalsIgnoreCase("none") ? "" : answer;
                    edit("break-denied", s -> s.withBreakDenied(value));
                    reopenLater();
                }, this::reopenLater);
            }
        });
    }

    /** Edits this mine's break-requires list. */
    private void breakRequires(@Nullable List<String> current) {
        // The LinesMenu reads the mine's own list if it has one, and otherwise this seed. Editing
        // therefore starts from the inherited conditions, and saving writes them into the mine's
        // own settings through withBreakRequires.
        var seed = current == null ? List.<String>of() : current;
        var kind = new LinesMenu.Kind(Message.GUI_TITLE_BREAK_REQUIRES.component(player, name),
                Icons.CONDITION_ADD, Message.GUI_PROMPT_CONDITION, 0, null, "settings");
        new LinesMenu(plugin, player, this, name, kind, "break-requires",
                d -> d.settings().breakRequires() != null ? d.settings().breakRequires() : seed,
                (d, lines) -> d.withSettings(d.settings().withBreakRequires(lines))).open();
    }

    /**
     * Builds an on/off icon. MineSettings.on resolves the nullable effective value, and the icon
     * glows only when that value is on.
     */
    private ItemStack toggle(Material material, Icons.Icon icon, @Nullable Boolean value,
                             @Nullable Boolean own) {
        boolean on = MineSettings.on(value);
        return Icons.glow(Icons.item(material, icon, player,
                (on ? Message.GUI_ON : Message.GUI_OFF).component(player),
                source(own)), on);
    }

    /**
     * Static so it only needs a viewer. A null mode renders as the NONE text.
     */
    static Component countdown(Player viewer, @Nullable MineSettings.Countdown mode) {
        return (switch (mode == null ? MineSettings.Countdown.NONE : mode) {
            case ACTIONBAR -> Message.GUI_COUNTDOWN_ACTIONBAR;
            case BOSSBAR -> Message.GUI_COUNTDOWN_BOSSBAR;
            case NONE -> Message.GUI_COUNTDOWN_NONE;
        }).component(viewer);
    }

    /**
     * Applies change to the settings inside the mine definition handed over by editMine. what is
     * the label passed along with the edit.
     */
    private void edit(String what, UnaryOperator<MineSettings> change) {
        editMine(name, "settings", what, mine -> mine.withSettings(change.apply(mine.settings())));
    }

    /** Click semantics for boolean settings: right click clears back to the default, any other click
     * flips the current value. */
    @Nullable
    private static Boolean flip(ClickType type, @Nullable Boolean current) {
        // The flipped value is never null. After a non-right click the setting belongs to the mine
        // even if it matches the default.
        return type.isRightClick() ? null : !MineSettings.on(current);
    }

    /** Where a setting comes from: this mine, or the inherited defaults. */
    private Component source(@Nullable Object own) {
        // Any non-null own value counts as set on the mine, including false, an empty list or an
        // empty string.
        return (own != null ? Message.GUI_SOURCE_MINE : Message.GUI_SOURCE_DEFAULTS).component(player);
    }

    private String times(@Nullable List<Duration> times) {
        // Null and empty both show "-". Otherwise each duration is formatted as short text from
        // its whole seconds and joined with ", ".
        if (times == null || times.isEmpty()) return "-";
        return String.join(", ", times.stream().map(time ->
                Lang.get().time(time.toSeconds(), "short", player)).toList());
    }

    private Component modeText(@Nullable MineSettings.ResetTeleport mode, MineSettings settings) {
        // A null mode falls through to the TOP text, as does LOCATION with no stored position.
        if (mode == MineSettings.ResetTeleport.NONE) return Message.GUI_TELEPORT_NONE.component(player);
        if (mode == MineSettings.ResetTeleport.LOCATION && settings.resetTeleportLocation() != null) {
            var p = settings.resetTeleportLocation();
            return Message.GUI_TELEPORT_LOCATION.component(player, p.world()
                    + " " + MineMenus.number(p.x()) + " " + MineMenus.number(p.y()) + " " + MineMenus.number(p.z()));
        }
        return Message.GUI_TELEPORT_TOP.component(player);
    }

    /** Parses warning times: "30 10 5" (bare numbers are seconds) or each with a unit suffix;
     * "default" gives an empty list, invalid or empty input gives {@code null}. */
    @Nullable
    static List<Duration> parseTimes(String input) {
        // The "default" check is case-insensitive and comes before splitting, so "Default" also
        // yields an empty list.
        if (input.equalsIgnoreCase("default")) return List.of();
        var times = new ArrayList<Duration>();
        // The input is split on runs of commas and whitespace. A leading separator gives a blank
        // first part, which is skipped. For example, "30, 1m" gives "30" → "30s" and "1m".
        for (String part : input.split("[,\\s]+")) {
            if (part.isBlank()) continue;
            var value = part.chars().allMatch(Character::isDigit) ? part + "s" : part;
            var parsed = Durations.parse(value);
            // One unparseable or zero-length part rejects the whole input, not just that part.
            if (parsed.isEmpty() || parsed.get().isZero()) return null;
            times.add(parsed.get());
        }
        // Input made only of separators, such as " , ", leaves the list empty and returns null.
        return times.isEmpty() ? null : times;
    }

    private static double round(double value) {
        // Rounds to one decimal. For example, 12.36 → 123.6 → 124 → 12.4.
        return Math.round(value * 10) / 10d;
    }
}
