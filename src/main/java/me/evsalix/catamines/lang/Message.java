/*
 * Builds a fixed catalogue of messages, each pairing a language key with the ordered names of the
 * placeholders that callers must fill. The private factory makes every constant and appends it to
 * a shared static list during class initialisation, so the list follows declaration order and
 * stops growing once the class is loaded. Sending or rendering a message first turns the caller's
 * arguments into MiniMessage tag resolvers and checks that they fill exactly the declared names.
 * It then hands the key, the viewer and those resolvers to the language service. Arguments made
 * only of digits become count tags, whose template arguments choose a word form.
 */
package me.evsalix.catamines.lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.Nullable;

/**
 * Every message the plugin can send: its language key and the names of its placeholders, in the
 * order the call sites fill them.
 */
public final class Message {

    /** Filled by the constants below, so it has to be declared before them. */
    private static final List<Message> ALL = new ArrayList<>();

    /**
     * Each constant's name list fixes how many non-resolver arguments a call must pass and in what
     * order. For example, SAVE_FAILED expects exactly one argument, which fills the mine
     * placeholder, and any other number of such arguments throws IllegalArgumentException when the
     * message is rendered.
     */
    public static final Message SAVE_FAILED = of("error.save-failed", "mine");
    public static final Message DELETE_FAILED = of("error.delete-failed", "mine");
    /**
     * Constants with no names, such as this one, accept only TagResolver arguments. Any other
     * value makes the argument conversion throw, because there is no name for it to fill.
     */
    public static final Message ONLY_PLAYERS = of("error.only-players");
    public static final Message NO_PERMISSION = of("error.no-permission");
    public static final Message NO_NBT_PERMISSION = of("error.no-nbt-permission");

    public static final Message NO_MINES = of("error.no-mines");
    public static final Message MINE_NOT_EXISTS = of("error.mine-not-found");
    public static final Message INVALID_TARGET = of("error.invalid-target", "target");
    public static final Message NO_PENDING_CONFIRMATION = of("error.no-pending-confirmation");
    public static final Message COMMAND_ERROR = of("error.command-failed", "target");

    public static final Message HELP_HEADER = of("command.help.header", "version");
    /**
     * HELP_ENTRY fills usage first and description second. Names are matched by position, not by
     * type, so passing the two values swapped renders without error but puts each text in the
     * other's slot.
     */
    public static final Message HELP_ENTRY = of("command.help.entry", "usage", "description");
    public static final Message HELP_BANNER = of("command.help.banner", "version");
    public static final Message HELP_DESCRIPTION = of("command.help.description");
    public static final Message HELP_USAGE = of("command.help.usage");

    public static final Message LIST_HEADER = of("command.list.header");
    /**
     * Any argument whose text is all digits, such as an Integer 42 passed for percent, becomes a
     * count tag rather than plain text. A template can then write the bare tag to show 42 or add
     * word forms after it. The same happens for every placeholder, whatever its name.
     */
    public static final Message LIST_ENTRY = of("command.list.entry", "mine", "display-name", "percent");
    public static final Message LIST_ENTRY_SUSPENDED = of("command.list.entry-suspended", "mine", "display-name", "problems");
    public static final Message LIST_ENTRY_BROKEN = of("command.list.entry-broken", "mine");
    public static final Message LIST_DESCRIPTION = of("command.list.description");
    public static final Message LIST_USAGE = of("command.list.usage");

    /**
     * The count name is not special: it behaves as a count only when the argument given for it is
     * a non-empty digit run. A negative number or a decimal passed for it is shown as literal text
     * instead.
     */
    public static final Message RELOAD_SUCCESS = of("command.reload.success", "count");
    public static final Message UPDATE_AVAILABLE = of("update.available", "version", "current");
    public static final Message RELOAD_PROBLEMS = of("command.reload.problems", "count", "files");
    public static final Message RELOAD_SUSPENDED = of("command.reload.suspended", "mine");
    public static final Message RELOAD_BROKEN = of("command.reload.broken", "mine");
    public static final Message RELOAD_PROBLEM = of("command.reload.problem", "problem");
    public static final Message RELOAD_MORE = of("command.reload.more", "count");
    public static final Message RELOAD_MINE_LOADED = of("command.reload.mine-loaded", "mine");
    public static final Message RELOAD_MINE_REMOVED = of("command.reload.mine-removed", "mine");
    public static final Message RELOAD_MINE_NOT_FOUND = of("command.reload.mine-not-found", "mine");
    public static final Message RELOAD_DEFAULTS = of("command.reload.defaults");
    public static final Message RELOAD_ITEMS = of("command.reload.items");
    public static final Message RELOAD_RULES = of("command.reload.rules");
    public static final Message RELOAD_LANG = of("command.reload.lang");

    public static final Message VERSION_HEADER = of("command.version.header");
    public static final Message VERSION_LINE = of("command.version.line", "name", "value");
    public static final Message VERSION_COPY = of("command.version.copy");
    public static final Message VERSION_DESCRIPTION = of("command.version.description");
    public static final Message VERSION_USAGE = of("command.version.usage");

    public static final Message RELOAD_DESCRIPTION = of("command.reload.description");
    public static final Message RELOAD_USAGE = of("command.reload.usage");

    public static final Message ITEM_LIST_HEADER = of("command.item.list-header");
    public static final Message ITEM_LIST_ENTRY = of("command.item.list-entry", "name", "item");
    public static final Message ITEM_LIST_EMPTY = of("command.item.list-empty");

    public static final Message ITEM_SAVED = of("command.item.saved", "name");
    public static final Message ITEM_REPLACED = of("command.item.replaced", "name");
    public static final Message ITEM_DELETED = of("command.item.deleted", "name");
    /**
     * Three arguments are required, in the order amount, name, player. A value that is not a
     * resolver, a component or a digit run is shown as the text String.valueOf gives for it.
     */
    public static final Message ITEM_GIVEN = of("command.item.given", "amount", "name", "player");
    public static final Message ITEM_NOT_FOUND = of("command.item.not-found", "name");
    public static final Message ITEM_INVALID_NAME = of("command.item.invalid-name", "name");
    public static final Message ITEM_EMPTY_HAND = of("command.item.empty-hand");
    public static final Message ITEM_DESCRIPTION = of("command.item.description");
    public static final Message ITEM_USAGE = of("command.item.usage");

    public static final Message CONFIRM_HEADER = of("command.confirm.header", "count");
    public static final Message CONFIRM_FOOTER = of("command.confirm.footer");
    public static final Message CONFIRM_DESCRIPTION = of("command.confirm.description");
    public static final Message CONFIRM_USAGE = of("command.confirm.usage");

    public static final Message UNDO_EMPTY = of("command.undo.empty");
    public static final Message UNDO_SUCCESS = of("command.undo.success", "count", "change");
    public static final Message UNDO_DESCRIPTION = of("command.undo.description");
    public static final Message UNDO_USAGE = of("command.undo.usage");
    public static final Message REDO_EMPTY = of("command.redo.empty");
    public static final Message REDO_SUCCESS = of("command.redo.success", "count", "change");
    public static final Message REDO_DESCRIPTION = of("command.redo.description");
    public static final Message REDO_USAGE = of("command.redo.usage");

    /**
     * The create messages mix messages with and without names. CREATE_INVALID_NAME takes no
     * arguments while CREATE_MINE_EXISTS takes the mine name, so copying a call from one to the
     * other changes what the argument check accepts.
     */
    public static final Message CREATE_MINE_EXISTS = of("command.create.mine-exists", "mine");
    public static final Message CREATE_INCOMPLETE_REGION = of("command.create.incomplete-region");
    public static final Message CREATE_UNSUPPORTED_SELECTION = of("command.create.unsupported-selection");
    public static final Message CREATE_INVALID_NAME = of("command.create.invalid-name");
    public static final Message CREATE_INVALID_SCHEMATIC = of("command.create.invalid-schematic", "schematic");
    public static final Message CREATE_SCHEMATIC_COPY_FAILED = of("command.create.schematic-copy-failed", "schematic");
    public static final Message CREATE_CLIPBOARD_EMPTY = of("command.create.clipboard-empty");
    public static final Message CREATE_CLIPBOARD_TRANSFORM = of("command.create.clipboard-transform");
    public static final Message CREATE_CLIPBOARD_SAVE_FAILED = of("command.create.clipboard-save-failed");
    public static final Message CREATE_CLIPBOARD_SAVED = of("command.create.clipboard-saved", "file");
    public static final Message CREATE_SUCCESS = of("command.create.success", "mine");
    public static final Message CREATE_DESCRIPTION = of("command.create.description");
    public static final Message CREATE_USAGE = of("command.create.usage");

    public static final Message DELETE_SUCCESS = of("command.delete.success", "mine");
    public static final Message DELETE_DESCRIPTION = of("command.delete.description");
    public static final Message DELETE_USAGE = of("command.delete.usage");

    public static final Message RENAME_SUCCESS = of("command.rename.success", "mine", "new-name");
    public static final Message RENAME_DESCRIPTION = of("command.rename.description");
    public static final Message RENAME_USAGE = of("command.rename.usage");

    public static final Message DISPLAYNAME_SUCCESS = of("command.displayname.success", "mine", "display-name");
    public static final Message DISPLAYNAME_DESCRIPTION = of("command.displayname.description");
    public static final Message DISPLAYNAME_USAGE = of("command.displayname.usage");

    public static final Message INFO_HEADER = of("command.info.header", "mine", "display-name");
    public static final Message INFO_REGION = of("command.info.region", "region", "shape", "world");
    public static final Message INFO_VARIANT = of("command.info.variant", "variant", "weight", "steps");
    public static final Message INFO_STEP = of("command.info.step", "region", "content");

    public static final Message INFO_RESET = of("command.info.reset", "conditions");
    /**
     * INFO_STATE needs five positional values, the most of any info message. A component argument
     * is inserted unchanged but still uses up one of the five names.
     */
    public static final Message INFO_STATE = of("command.info.state", "left", "total", "percent", "last", "next");
    public static final Message INFO_PROBLEM = of("command.info.problem", "problem");

    public static final Message INFO_TIME_NEVER = of("command.info.time.never");
    public static final Message INFO_TIME_AGO = of("command.info.time.ago", "time");
    public static final Message INFO_TIME_IN = of("command.info.time.in", "time");
    public static final Message INFO_TIME_RESETTING = of("command.info.time.resetting");

    public static final Message INFO_TIME_NONE = of("command.info.time.none");

    public static final Message INFO_RESET_MANUAL = of("command.info.reset-conditions.manual");
    public static final Message INFO_RESET_TIMER = of("command.info.reset-conditions.timer", "time");
    public static final Message INFO_RESET_REMAINING = of("command.info.reset-conditions.remaining", "amount");
    public static final Message INFO_CONTENT_EMPTY = of("command.info.content.empty");
    public static final Message INFO_CONTENT_PATTERN = of("command.info.content.pattern", "pattern");
    public static final Message INFO_CONTENT_SCHEMATIC = of("command.info.content.schematic");
    public static final Message INFO_DESCRIPTION = of("command.info.description");
    public static final Message INFO_USAGE = of("command.info.usage");

    public static final Message RESET_SUCCESS = of("command.reset.success", "mine");
    public static final Message RESET_ALREADY = of("command.reset.already-resetting", "mine");
    public static final Message RESET_CANCELLED = of("command.reset.cancelled", "mine");
    public static final Message RESET_FAILED = of("command.reset.failed", "mine", "reason");
    public static final Message RESET_DESCRIPTION = of("command.reset.description");
    public static final Message RESET_USAGE = of("command.reset.usage");

    public static final Message SET_INVALID_BLOCKSTATE = of("command.set.invalid-block", "block");
    public static final Message SET_PATTERN_STEP = of("command.set.pattern-step", "target");
    public static final Message SET_NO_STEP = of("command.set.no-step", "target");
    /**
     * SET_SUCCESS takes target, block, weight and total in that order. Whole-number weight and
     * total values become count tags, while the target and block values are inserted as text or
     * components.
     */
    public static final Message SET_SUCCESS = of("command.set.success", "target", "block", "weight", "total");
    public static final Message SET_DESCRIPTION = of("command.set.description");
    public static final Message SET_USAGE = of("command.set.usage");

    public static final Message UNSET_NOT_FOUND = of("command.unset.not-found", "target", "block");
    public static final Message UNSET_SUCCESS = of("command.unset.success", "target", "block");
    public static final Message UNSET_DESCRIPTION = of("command.unset.description");
    public static final Message UNSET_USAGE = of("command.unset.usage");

    public static final Message REGION_ADDED = of("command.region.added", "mine", "region", "type");
    public static final Message REGION_REMOVED = of("command.region.removed", "mine", "region");
    public static final Message REGION_EXISTS = of("command.region.exists", "mine", "region");
    public static final Message REGION_LAST = of("command.region.last", "mine");
    public static final Message REGION_IN_USE = of("command.region.in-use", "region", "variants");

    public static final Message REGION_DESCRIPTION = of("command.region.description");
    public static final Message REGION_USAGE = of("command.region.usage");

    public static final Message PATTERN_SUCCESS = of("command.pattern.success", "target", "pattern");
    public static final Message PATTERN_ADDED = of("command.pattern.added", "mine", "variant", "region", "pattern");
    public static final Message PATTERN_INVALID = of("command.pattern.invalid", "pattern", "reason");
    public static final Message PATTERN_DESCRIPTION = of("command.pattern.description");
    public static final Message PATTERN_USAGE = of("command.pattern.usage");

    public static final Message REDEFINE_SUCCESS = of("command.redefine.success", "region");
    public static final Message REDEFINE_DESCRIPTION = of("command.redefine.description");
    public static final Message REDEFINE_USAGE = of("command.redefine.usage");

    public static final Message TIMER_INVALID_FORMAT = of("command.timer.invalid-time", "time");
    public static final Message TIMER_SUCCESS = of("command.timer.success", "mine", "time");
    public static final Message TIMER_OFF = of("command.timer.disabled", "mine");
    public static final Message TIMER_DESCRIPTION = of("command.timer.description");
    public static final Message TIMER_USAGE = of("command.timer.usage");
    public static final Message REMAINING_SUCCESS = of("command.remaining.success", "mine", "amount");
    public static final Message REMAINING_INVALID = of("command.remaining.invalid", "input");
    public static final Message REMAINING_OFF = of("command.remaining.disabled", "mine");
    public static final Message REMAINING_DESCRIPTION = of("command.remaining.description");
    public static final Message REMAINING_USAGE = of("command.remaining.usage");

    public static final Message WORLDGUARD_CREATED = of("command.worldguard.created", "mine", "regions");
    public static final Message WORLDGUARD_UPDATED = of("command.worldguard.updated", "mine", "regions");
    public static final Message WORLDGUARD_REMOVED = of("command.worldguard.removed", "mine", "regions");
    public static final Message WORLDGUARD_NONE = of("command.worldguard.none", "mine");
    public static final Message WORLDGUARD_FAILED = of("command.worldguard.failed", "mine", "problem");
    public static final Message WORLDGUARD_NOT_INSTALLED = of("command.worldguard.not-installed");
    public static final Message WORLDGUARD_DESCRIPTION = of("command.worldguard.description");
    public static final Message WORLDGUARD_USAGE = of("command.worldguard.usage");
    public static final Message TELEPORT_SUCCESS = of("command.teleport.success", "mine");
    public static final Message TELEPORT_SUCCESS_OTHER = of("command.teleport.success-other", "player", "mine");
    public static final Message TELEPORT_FAILED = of("command.teleport.failed", "mine", "reason");
    public static final Message TELEPORT_DESCRIPTION = of("command.teleport.description");
    public static final Message TELEPORT_USAGE = of("command.teleport.usage");

    /**
     * From here the keys live under the gui prefix, but the same rules apply. component() returns
     * one component and lines() returns a list, and both are built from the same checked
     * resolvers.
     */
    public static final Message GUI_TITLE_LIST = of("gui.list.title");
    public static final Message GUI_TITLE_MINE = of("gui.mine.title", "mine");
    public static final Message GUI_TITLE_RESET_CONDITIONS = of("gui.reset-conditions.title", "mine");
    public static final Message GUI_TITLE_SETTINGS = of("gui.settings.title", "mine");
    public static final Message GUI_TITLE_CONFIRM = of("gui.confirm.title");

    public static final Message GUI_ON = of("gui.value.enabled");
    public static final Message GUI_OFF = of("gui.value.disabled");

    public static final Message GUI_SOURCE_MINE = of("gui.value.source-mine");
    public static final Message GUI_SOURCE_DEFAULTS = of("gui.value.source-defaults");

    public static final Message GUI_ICON_OWN = of("gui.value.icon-own");
    public static final Message GUI_ICON_AUTO = of("gui.value.icon-auto");
    public static final Message GUI_TELEPORT_TOP = of("gui.value.teleport-top");
    public static final Message GUI_TELEPORT_NONE = of("gui.value.teleport-none");
    public static final Message GUI_TELEPORT_LOCATION = of("gui.value.teleport-location", "location");

    public static final Message GUI_DROPS_GROUND = of("gui.value.drops-ground");
    public static final Message GUI_DROPS_INVENTORY = of("gui.value.drops-inventory");

    public static final Message GUI_HIT_DISPLAY_TEXT = of("gui.value.hit-display-text");
    public static final Message GUI_HIT_DISPLAY_BOSSBAR = of("gui.value.hit-display-bossbar");
    public static final Message GUI_HIT_DISPLAY_ACTIONBAR = of("gui.value.hit-display-actionbar");
    public static final Message GUI_HIT_DISPLAY_NONE = of("gui.value.hit-display-none");

    public static final Message GUI_COUNTDOWN_ACTIONBAR = of("gui.value.countdown-actionbar");
    public static final Message GUI_COUNTDOWN_BOSSBAR = of("gui.value.countdown-bossbar");
    public static final Message GUI_COUNTDOWN_NONE = of("gui.value.countdown-none");

    /**
     * GUI_INPUT_HINT fills cancel with one argument. A component argument is inserted with its own
     * formatting, which a plain string would not carry.
     */
    public static final Message GUI_INPUT_HINT = of("gui.input.hint", "cancel");
    public static final Message GUI_INPUT_CANCELLED = of("gui.input.cancelled");
    public static final Message GUI_INPUT_TIMEOUT = of("gui.input.timeout");
    public static final Message GUI_PROMPT_TIMER = of("gui.input.timer");
    public static final Message GUI_PROMPT_REMAINING = of("gui.input.remaining");
    public static final Message GUI_PROMPT_WARNING_TIMES = of("gui.input.warning-times");
    public static final Message GUI_PROMPT_DISPLAY_NAME = of("gui.input.display-name");
    public static final Message GUI_PROMPT_RENAME = of("gui.input.rename");

    public static final Message GUI_INVALID_TIMES = of("gui.input.invalid-times", "input");

    public static final Message GUI_TITLE_VARIANTS = of("gui.variants.title", "mine");
    public static final Message GUI_TITLE_VARIANT = of("gui.variant.title", "mine", "variant");
    public static final Message GUI_TITLE_REGIONS = of("gui.regions.title", "mine");
    public static final Message GUI_TITLE_REGIONS_EDIT = of("gui.regions.title-edit", "mine");
    public static final Message GUI_PROMPT_REGION_NAME = of("gui.input.region-name");
    public static final Message GUI_PROMPT_PATTERN = of("gui.input.pattern");

    public static final Message GUI_TITLE_STEP_TYPE = of("gui.step-type.title", "region");

    /**
     * This message has four names, so region, confirm, clipboard and back must all be given. The
     * two selection messages below drop clipboard and take only three.
     */
    public static final Message GUI_SELECT_NEW_REGION = of("gui.regions.select-new", "region", "confirm", "clipboard", "back");
    public static final Message GUI_SELECT_REDEFINE = of("gui.regions.select-redefine", "region", "confirm", "back");
    public static final Message GUI_SELECT_MOVE_SCHEMATIC = of("gui.regions.select-move", "region", "confirm", "back");

    public static final Message GUI_BUTTON_CONFIRM = of("gui.button.confirm");
    public static final Message GUI_BUTTON_BACK = of("gui.button.back");
    public static final Message GUI_BUTTON_CLIPBOARD = of("gui.button.clipboard");
    public static final Message GUI_BUTTON_ADD = of("gui.button.add");

    /**
     * GUI_LOOK_AT_BLOCK needs two values, add then back, while the no-block variant after it takes
     * none.
     */
    public static final Message GUI_LOOK_AT_BLOCK = of("gui.blocks.look-at", "add", "back");
    public static final Message GUI_LOOK_NO_BLOCK = of("gui.blocks.look-no-block");
    public static final Message GUI_BUTTON_CANCEL = of("gui.button.cancel");

    public static final Message GUI_TITLE_BLOCKS = of("gui.blocks.title", "mine", "variant", "region");
    public static final Message GUI_PROMPT_VARIANT_NAME = of("gui.input.variant-name");
    public static final Message GUI_PROMPT_VARIANT_RENAME = of("gui.input.variant-rename", "variant");
    public static final Message GUI_PROMPT_BLOCK = of("gui.input.block", "block");

    public static final Message GUI_BLOCK_EXISTS = of("gui.blocks.exists", "block");
    public static final Message GUI_TITLE_STEP = of("gui.step.title", "variant", "number");
    public static final Message GUI_STEP_PATTERN_DROPPED = of("gui.step.pattern-dropped");
    public static final Message GUI_PROMPT_BREAK_DENIED = of("gui.input.break-denied");
    public static final Message GUI_SETTING_NONE = of("gui.settings.none");
    public static final Message GUI_TITLE_BREAK_REQUIRES = of("gui.settings.break-requires-title", "mine");

    public static final Message GUI_PROMPT_WEIGHT = of("gui.input.weight");
    public static final Message GUI_PROMPT_BLOCK_WEIGHT = of("gui.input.block-weight", "block");
    public static final Message GUI_INVALID_NUMBER = of("gui.input.invalid-number", "input");

    public static final Message GUI_VARIANT_EXISTS = of("gui.variants.exists", "variant");
    public static final Message GUI_LAST_VARIANT = of("gui.variants.last");
    public static final Message GUI_CONTENT_BLOCKS = of("gui.variant.content-blocks", "count");
    public static final Message GUI_CONTENT_PATTERN = of("gui.variant.content-pattern", "pattern");
    public static final Message GUI_CONTENT_SCHEMATIC = of("gui.variant.content-schematic");

    public static final Message GUI_REPLACE_ALL = of("gui.variant.replace-all");
    public static final Message GUI_REPLACE_AIR = of("gui.variant.replace-air");
    public static final Message GUI_BLOCK_DROPS_VANILLA = of("gui.blocks.drops-vanilla");
    public static final Message GUI_BLOCK_DROPS_NONE = of("gui.blocks.drops-none");
    public static final Message GUI_BLOCK_DROPS_CUSTOM = of("gui.blocks.drops-custom");
    public static final Message GUI_BLOCK_DROPS_BOTH = of("gui.blocks.drops-both");
    public static final Message GUI_BLOCK_HAS_RULES = of("gui.blocks.has-rules");
    public static final Message GUI_BLOCK_MATCHED_BY = of("gui.blocks.matched-by", "mode");
    public static final Message GUI_BLOCK_HITS = of("gui.blocks.hits", "hits");
    public static final Message GUI_BLOCK_HARDNESS = of("gui.blocks.hardness", "hardness");
    public static final Message GUI_NOT_A_BLOCK = of("gui.blocks.not-a-block");

    public static final Message GUI_TITLE_DROPS = of("gui.drops.title", "block");
    public static final Message GUI_DROPS_REPLACED = of("gui.drops.replaced");
    public static final Message GUI_DROPS_KEPT = of("gui.drops.kept");
    public static final Message GUI_MATCH_TYPE = of("gui.drops.match-type");
    public static final Message GUI_MATCH_STATES = of("gui.drops.match-states");
    public static final Message GUI_MATCH_NBT = of("gui.drops.match-nbt");
    public static final Message GUI_DROP_NO_CONDITIONS = of("gui.drops.no-conditions");
    public static final Message GUI_DROP_SAVED = of("gui.drops.saved", "name");

    public static final Message GUI_PROMPT_AMOUNT = of("gui.input.amount");
    public static final Message GUI_PROMPT_HARDNESS = of("gui.input.hardness");
    public static final Message GUI_PROMPT_HITS = of("gui.input.hits");
    public static final Message GUI_INVALID_AMOUNT = of("gui.input.invalid-amount", "input");

    /**
     * Roll texts with a count name expect the number itself. Passed as an int or a long, it
     * becomes a count tag, so a tag written as count:variant:variants maps 1 to variant and other
     * to variants before a form is chosen.
     */
    public static final Message GUI_ROLL_VARIANTS_WEIGHTED = of("gui.roll.variants-weighted", "count");
    public static final Message GUI_ROLL_VARIANTS_EACH = of("gui.roll.variants-each");
    public static final Message GUI_ROLL_VARIANTS_ALL = of("gui.roll.variants-all");
    public static final Message GUI_ROLL_VARIANTS_CYCLE = of("gui.roll.variants-cycle");
    public static final Message GUI_ROLL_STEPS_WEIGHTED = of("gui.roll.steps-weighted", "count");
    public static final Message GUI_ROLL_STEPS_ALL = of("gui.roll.steps-all");
    public static final Message GUI_ROLL_STEPS_CYCLE = of("gui.roll.steps-cycle");

    public static final Message GUI_EDIT_INVALID = of("gui.input.edit-invalid");
    public static final Message GUI_EDIT_PROBLEM = of("gui.input.edit-problem", "problem");
    public static final Message GUI_LINE_CURRENT = of("gui.lines.current", "line");

    public static final Message GUI_TITLE_DROP_CONDITIONS = of("gui.drops.conditions-title", "item");

    public static final Message GUI_PROMPT_CONDITION = of("gui.input.condition");
    public static final Message GUI_PROMPT_ACTION = of("gui.input.action");
    public static final Message GUI_PROMPT_RULE_AT = of("gui.input.rule-at");
    public static final Message GUI_PROMPT_RULE_REMAINING = of("gui.input.rule-remaining");
    public static final Message GUI_INVALID_REMAINING = of("gui.input.invalid-remaining", "input");
    public static final Message GUI_PROMPT_RULE_EVERY = of("gui.input.rule-every");
    public static final Message GUI_PROMPT_RULE_COOLDOWN = of("gui.input.rule-cooldown");
    public static final Message GUI_INVALID_COOLDOWN = of("gui.input.invalid-cooldown", "input");
    public static final Message GUI_PROMPT_MATCH = of("gui.input.match");

    /**
     * The rule titles share the where name but differ in length: GUI_TITLE_RULES takes one value,
     * GUI_TITLE_RULE_LIST two and GUI_TITLE_RULE three. The shared leading values must be repeated
     * in the same order for each.
     */
    public static final Message GUI_TITLE_RULES = of("gui.rules.title", "where");
    public static final Message GUI_TITLE_RULE_LIST = of("gui.rules.title-list", "where", "trigger");
    public static final Message GUI_TITLE_RULE = of("gui.rule.title", "where", "trigger", "number");
    public static final Message GUI_TITLE_RULE_ACTIONS = of("gui.rule.title-actions", "trigger", "number");
    public static final Message GUI_TITLE_RULE_CONDITIONS = of("gui.rule.title-conditions", "trigger", "number");
    public static final Message GUI_TITLE_RULE_ELSE = of("gui.rule.title-else", "trigger", "number");

    public static final Message GUI_RULE_HAS_MATCH = of("gui.rules.has-match", "match");
    public static final Message GUI_RULE_HAS_AT = of("gui.rules.has-at", "times");
    public static final Message GUI_RULE_HAS_EVERY = of("gui.rules.has-every", "time");
    public static final Message GUI_RULE_HAS_COOLDOWN = of("gui.rules.has-cooldown", "time");
    public static final Message GUI_RULE_HAS_FINAL = of("gui.rules.has-final");
    public static final Message GUI_RULE_HAS_ELSE = of("gui.rules.has-else", "count");

    public static final Message GUI_RULE_MATCH_ANY = of("gui.rule.match-any");
    public static final Message GUI_RULE_NO_COOLDOWN = of("gui.rule.no-cooldown");
    public static final Message GUI_RULE_LAST_ACTION = of("gui.rule.last-action");

    public static final Message GUI_RULES_OF_STEP = of("gui.rules.of-step", "variant", "number");
    public static final Message GUI_ROLL_DROPS_EACH = of("gui.roll.drops-each");
    public static final Message GUI_ROLL_DROPS_WEIGHTED = of("gui.roll.drops-weighted", "count");
    /**
     * GUI_ODDS_WEIGHT takes weight, then percent. A whole-number weight becomes a count tag, while
     * a fractional percent such as 12.5 stays plain text because the decimal point fails the digit
     * test.
     */
    public static final Message GUI_ODDS_WEIGHT = of("gui.odds.weight", "weight", "percent");
    public static final Message GUI_ODDS_CHANCE = of("gui.odds.chance", "percent");
    public static final Message GUI_ODDS_ALWAYS = of("gui.odds.always");
    public static final Message GUI_ODDS_IN_TURN = of("gui.odds.in-turn");
    public static final Message GUI_ODDS_UNUSED = of("gui.odds.unused");
    public static final Message GUI_ODDS_EXPLAIN_WEIGHT = of("gui.odds.explain-weight");
    public static final Message GUI_ODDS_EXPLAIN_CHANCE = of("gui.odds.explain-chance");
    public static final Message GUI_ODDS_WHAT_VARIANT = of("gui.odds.this-variant");
    public static final Message GUI_ODDS_WHAT_STEP = of("gui.odds.this-step");
    public static final Message GUI_ODDS_WHAT_BLOCK = of("gui.odds.this-block");
    public static final Message GUI_PROMPT_PERCENT = of("gui.input.percent");

    public static final Message GUI_DESCRIPTION = of("command.gui.description");
    public static final Message GUI_USAGE = of("command.gui.usage");

    /**
     * The mine messages declare no names, so a caller can add only TagResolver arguments, which
     * pass straight through. Any other argument makes rendering throw.
     */
    public static final Message MINE_WARNING = of("mine.warning");
    public static final Message MINE_RESET = of("mine.reset");
    public static final Message MINE_COUNTDOWN = of("mine.countdown");
    public static final Message MINE_HIT = of("mine.hit");
    /**
     * The language key handed to the language service on every render. Nothing here checks that
     * the key exists.
     */
    private final String key;
    /**
     * Immutable list of names. Its size is the exact number of non-resolver arguments a render
     * accepts.
     */
    private final List<String> placeholders;

    /**
     * Private, so every instance is created through the factory and is therefore also recorded in
     * the shared list.
     */
    private Message(String key, String... placeholders) {
        this.key = key;
        // List.of copies the varargs array into an unmodifiable list and throws
        // NullPointerException if any name is null, so a null name fails class initialisation.
        this.placeholders = List.of(placeholders);
    }

    /**
     * Runs once per constant while the class initialises, in source order. This is what makes the
     * list returned by all() follow declaration order.
     */
    private static Message of(String key, String... placeholders) {
        Message message = new Message(key, placeholders);
        // Duplicate keys are not rejected, so two constants with the same key would both be
        // registered as separate entries.
        ALL.add(message);
        return message;
    }

    /** Every message that exists, in declaration order. */
    public static List<Message> all() {
        // Returns an unmodifiable view, not a copy, so callers cannot add or remove messages
        // through it. Only the factory appends to the backing list, so its contents are fixed once
        // class initialisation ends.
        return Collections.unmodifiableList(ALL);
    }

    public String key() {
        return key;
    }

    /** The placeholder names, in the order a call fills them. */
    public List<String> placeholders() {
        // Already immutable from the constructor, so it is returned as is without wrapping.
        return placeholders;
    }

    /** Sends every line of the message to the sender. */
    public void send(CommandSender sender, Object... args) {
        // lines() builds the whole list, and checks the arguments while doing so, before the loop
        // starts. A bad argument count therefore throws before the sender sees any line, and each
        // line then goes out as a separate message.
        for (Component line : lines(sender, args)) sender.sendMessage(line);
    }

    /** The message as a single component, in the viewer's language. */
    public Component component(@Nullable CommandSender viewer, Object... args) {
        // The viewer may be null and is passed through untouched. The resolvers are built before
        // the language lookup, so argument errors surface here as IllegalArgumentException.
        return Lang.get().text(key, viewer, resolvers(args));
    }

    /** The message split into its lines, in the viewer's language. */
    public List<Component> lines(@Nullable CommandSender viewer, Object... args) {
        // Argument handling is the same as in component(). Only the language call differs: it asks
        // for a list of components instead of one.
        return Lang.get().lines(key, viewer, resolvers(args));
    }

    private TagResolver[] resolvers(Object... args) {
        // Binds this message's own key and names to the shared static conversion. That conversion
        // is public, so code holding a key and a name list can reuse it directly.
        return placeholders(key, placeholders, args);
    }

    /**
     * The arguments become resolvers, in the order the names are given. A {@link TagResolver}
     * argument is passed through as it stands and fills no name; plain digit strings become counts.
     *
     * @throws IllegalArgumentException when the arguments do not fill the placeholders
     */
    public static TagResolver[] placeholders(String key, List<String> names, Object... args) {
        // Holds the resolvers in argument order, with caller-supplied TagResolvers mixed among the
        // ones built from named arguments.
        List<TagResolver> resolvers = new ArrayList<>();
        // Counts only the arguments that consumed a name. Passed-through resolvers leave it
        // unchanged, which is why a call can add any number of them.
        int index = 0;
        for (Object arg : args) {
            // Checked first, so an argument that is a TagResolver never consumes a name, even if
            // it would also pass the component test.
            if (arg instanceof TagResolver resolver) {
                resolvers.add(resolver);
                continue;
            }
            // Too many values: SAVE_FAILED called with two plain strings reaches its second
            // argument with index 1 and one name, so it throws, naming the key and the list
            // [mine].
            if (index >= names.size()) {
                throw new IllegalArgumentException(key + " takes " + names + ", got more arguments");
            }
            // Names are consumed strictly left to right: the first non-resolver argument fills the
            // first name, the next fills the second, and so on.
            String name = names.get(index++);
            // A ComponentLike keeps its own styling and is inserted as is. Other values go on to
            // the digit test, and anything that fails it is wrapped as plain text, so a null
            // argument shows the text null.
            if (arg instanceof ComponentLike component) resolvers.add(Placeholder.component(name, component));
            else if (isCount(arg)) resolvers.add(count(name, Long.parseLong(String.valueOf(arg))));
            else resolvers.add(Placeholder.component(name, Component.text(String.valueOf(arg))));
        }
        // Too few values: HELP_ENTRY given only a usage string ends with index 1 against two
        // names, so it throws, reporting 1 argument. Resolver arguments never count toward this
        // total.
        if (index != names.size()) {
            throw new IllegalArgumentException(key + " takes " + names + ", got " + index + " arguments");
        }
        // The array form is what component() and lines() pass on to the language service.
        return resolvers.toArray(TagResolver[]::new);
    }

    /** A non-empty run of digits, short enough to always parse as a {@code long}. */
    private static boolean isCount(Object arg) {
        // String.valueOf turns null into the text null and a negative number into text starting
        // with a minus sign. Neither passes the digit test.
        String text = String.valueOf(arg);
        // At most 17 digits are accepted, so the largest value, 99999999999999999, is far below
        // Long.MAX_VALUE and Long.parseLong cannot overflow. Leading zeros are allowed, so 007
        // becomes the count 7. Character.isDigit also accepts non-ASCII decimal digits, which
        // Long.parseLong parses as well.
        return !text.isEmpty() && text.length() < 18 && text.chars().allMatch(Character::isDigit);
    }

    /**
     * A count placeholder. Without arguments the tag prints the bare number; otherwise its arguments
     * pick the word form: {@code form=text} names a form, and of plain arguments the first is the
     * singular (when there are at least two and no named forms) and the last is the "other" form.
     */
    static TagResolver count(String name, long n) {
        // Each occurrence of the tag in a template calls this function with its own arguments. One
        // message can therefore show the same number bare in one place and as a word form in
        // another.
        return TagResolver.resolver(name, (args, ctx) -> {
            if (!args.hasNext()) {
                // With no arguments, n = 3 simply inserts 3. The tag is self-closing, so the
                // template needs no closing tag.
                return Tag.selfClosingInserting(Component.text(n));
            }
            // LinkedHashMap keeps forms in the order they were written, and a repeated form name
            // keeps only its last value.
            Map<String, String> forms = new LinkedHashMap<>();
            List<String> plain = new ArrayList<>();
            while (args.hasNext()) {
                // pop() removes each colon-separated tag argument as it is read, so the loop ends
                // when the queue is empty.
                String form = args.pop().value();
                // Only an equals sign after at least one character marks a named form, so text
                // beginning with = is kept whole as a plain form. The name is trimmed, but the
                // value keeps its spaces.
                int equals = form.indexOf('=');
                if (equals > 0) {
                    forms.put(form.substring(0, equals).trim(), form.substring(equals + 1));
                    continue;
                }
                plain.add(form);
            }
            // With block:blocks, 1 maps to block and other to blocks. With a:b:c, 1 maps to a and
            // other to c, and b is dropped. A single plain argument such as blocks sets only
            // other. Once any named form exists, no plain argument becomes the singular.
            if (plain.size() >= 2 && forms.isEmpty()) {
                forms.put("1", plain.get(0));
            }
            // Runs after the named forms are read, so a plain argument replaces an explicit other=
            // form: other=x:y ends with other set to y.
            if (!plain.isEmpty()) {
                forms.put("other", plain.get(plain.size() - 1));
            }
            // The chosen text is wrapped with Component.text, so it is inserted literally and any
            // markup inside a form is not parsed.
            return Tag.selfClosingInserting(Component.text(TimeFormat.form(forms, n)));
        });
    }
}
