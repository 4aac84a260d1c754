/*
 * Supplies the stock actions, targeters and conditions that rules are built from, and registers
 * each one under one or more alias names through register. Each component pairs a run, targets or
 * test method with a validate method. The run-time method reads its arguments through Args with
 * the rule context and current target, so placeholders resolve. The validate method checks the raw
 * arguments when a rule loads and throws IllegalArgumentException on a bad one. The static helpers
 * below build items, match held tools and enchantments and convert ticks, and the tool tag table
 * and parsed item cache are static state shared by every component.
 */
package me.evsalix.catamines.rules;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.lang.Lang;

import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * The built-in rule components: messaging, items, rewards, targeters and
 * conditions, registered into a {@link RuleRegistry}. Each validates its
 * arguments when the rule is loaded.
 */
public final class BuiltInComponents {

    /**
     * Holds only static members, and the private constructor keeps it from being instantiated.
     */
    private BuiltInComponents() {}

    // the option names a component reads its argument from
    private static final String[] TEXT = {"m", "msg", "message", "text"};
    /**
     * Alias arrays are passed as varargs, so any one of the names supplies the argument, and
     * Set.of(array) reuses them as the allowed option names in validate.
     */
    private static final String[] COMMAND = {"c", "cmd", "command"};
    private static final String[] ITEM = {"item", "i"};
    private static final String[] AMOUNT = {"amount", "a"};

    /** Registers every built-in component onto {@code registry}. */
    public static void register(RuleRegistry registry) {
        // messaging
        registry.registerAction(new RuleComponents.Action() {
            @Override public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                // Sends nothing when the target has no player, such as a location-only target; the
                // text is resolved against the context and target before it is parsed for that
                // player.
                if (target.player() != null) {
                    target.player().sendMessage(Lang.get().parseResolved(
                            args.message(ctx, target, TEXT), target.player()));
                }
            }
            @Override public void validate(Args args) {
                // allowOnly rejects any option outside the text aliases and require makes one of
                // them mandatory, so a misspelt option fails on load instead of doing nothing.
                args.allowOnly(Set.of(TEXT));
                args.require(TEXT);
            }
        }, "message", "msg");

        registry.registerAction(new RuleComponents.Action() {
            @Override public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                // Same as the message action, but the text goes to the action bar instead of chat.
                if (target.player() != null) {
                    target.player().sendActionBar(Lang.get().parseResolved(
                            args.message(ctx, target, TEXT), target.player()));
                }
            }
            @Override public void validate(Args args) {
                args.allowOnly(Set.of(TEXT));
                args.require(TEXT);
            }
        }, "actionbar");

        registry.registerAction(new RuleComponents.Action() {
            @Override public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                if (target.player() == null) return;
                // Either line may be absent; a missing one becomes an empty string below, so the
                // title shows only the other line.
                String title = args.message(ctx, target, "t", "title");
                String subtitle = args.message(ctx, target, "s", "subtitle");
                // Fade-in, stay and fade-out default to 10, 40 and 10 ticks, which the ticks
                // helper turns into 500 ms, 2000 ms and 500 ms.
                Title.Times times = Title.Times.times(
                        ticks(args.number(ctx, target, 10, "in", "fadein")),
                        ticks(args.number(ctx, target, 40, "stay")),
                        ticks(args.number(ctx, target, 10, "out", "fadeout")));
                target.player().showTitle(Title.title(
                        Lang.get().parseResolved(title == null ? "" : title, target.player()),
                        Lang.get().parseResolved(subtitle == null ? "" : subtitle, target.player()),
                        times));
            }
            @Override public void validate(Args args) {
                args.allowOnly(Set.of("t", "title", "s", "subtitle",
                        "in", "fadein", "stay", "out", "fadeout"));
                // At least one of title or subtitle must be given, otherwise both lines would be
                // empty.
                if (!args.has("t", "title") && !args.has("s", "subtitle")) {
                    throw new IllegalArgumentException("needs 't' (title) or 's' (subtitle)");
                }
                // each time is at most an hour (72000 ticks)
                args.requireNumber(0, 72000, "in", "fadein");
                args.requireNumber(0, 72000, "stay");
                args.requireNumber(0, 72000, "out", "fadeout");
            }
        }, "title");

        registry.registerAction(new RuleComponents.Action() {
            @Override public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                String sound = args.text(ctx, target, "s", "sound");
                // Volume and pitch default to 1 and are narrowed to float for the playSound
                // signatures.
                float volume = (float) args.number(ctx, target, 1, "v", "volume");
                float pitch = (float) args.number(ctx, target, 1, "p", "pitch");

                // a player hears it alone; otherwise it plays in the world at the target's location
                if (target.player() != null) {
                    // Plays at the player's own location, not at the target's stored location.
                    target.player().playSound(target.player().getLocation(), sound, volume, pitch);
                } else {
                    target.location().getWorld().playSound(target.location(), sound, volume, pitch);
                }
            }
            @Override public void validate(Args args) {
                args.allowOnly(Set.of("s", "sound", "v", "volume", "p", "pitch"));
                args.require("s", "sound");
                // Volume may be 0 to 100 and pitch 0.5 to 2 when they are given.
                args.requireNumber(0, 100, "v", "volume");
                args.requireNumber(0.5, 2, "p", "pitch");
                // a namespaced sound key, unless it holds a placeholder
                String sound = args.raw("s", "sound");
                // The pattern takes an optional lowercase namespace and a path:
                // block.note_block.pling and minecraft:block.note_block.pling both pass, but
                // uppercase letters or spaces fail.
                if (!sound.contains("<") && !sound.contains("%")
                        && !sound.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) {
                    throw new IllegalArgumentException(
                            "'" + sound + "' isn't a sound id like block.note_block.pling");
                }
            }
        }, "sound");

        registry.registerAction(new RuleComponents.Action() {
            @Override public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                String command = args.text(ctx, target, COMMAND);
                // A leading slash is stripped, so "/say hi" and "say hi" dispatch the same
                // command.
                if (command.startsWith("/")) command = command.substring(1);
                // The 'as' value is read raw, not resolved, and any value other than player,
                // including no value, sends from the console.
                boolean asPlayer = "player".equalsIgnoreCase(args.raw("as"));
                CommandSender sender = asPlayer ? target.player() : Bukkit.getConsoleSender();
                // With as=player and no player on the target the sender is null, so the command is
                // skipped instead of running from the console.
                if (sender != null) Bukkit.dispatchCommand(sender, command);
            }
            @Override public void validate(Args args) {
                args.allowOnly(Set.of("c", "cmd", "command", "as"));
                args.require(COMMAND);
                // when it is given it must name a sender
                String as = args.raw("as");
                if (as != null && !as.equalsIgnoreCase("console") && !as.equalsIgnoreCase("player")) {
                    throw new IllegalArgumentException("'as' must be console or player");
                }
            }
        }, "command", "cmd");

        // rewards run once per target, so multi-player targets each earn
        registry.registerAction(new RuleComponents.Action() {
            @Override public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                Player player = target.player();
                if (player == null) return;
                // Builds a fresh stack on each run from the resolved spec and amount.
                ItemStack item = item(ctx, target, args);
                // leftovers that don't fit are dropped at the player's feet
                player.getInventory().addItem(item).values().forEach(leftover ->
                        player.getWorld().dropItemNaturally(player.getLocation(), leftover));
            }
            // Shares its argument checks with drop through validateItem.
            @Override public void validate(Args args) { validateItem(args); }
        }, "give");

        registry.registerAction(new RuleComponents.Action() {
            @Override public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                // A location-only target drops at its own location; a player target drops at the
                // rule's origin taken from EffectComponents, not at the player.
                org.bukkit.Location at = target.player() == null ? target.location()
                        : EffectComponents.origin(ctx);
                at.getWorld().dropItemNaturally(at, item(ctx, target, args));
            }
            @Override public void validate(Args args) { validateItem(args); }
        }, "drop");

        // cancels the block's drops but not the break itself
        registry.registerAction(new RuleComponents.Action() {
            @Override public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                // Only block-break events carry block drops; for any other trigger this does
                // nothing.
                if (ctx.event() instanceof org.bukkit.event.block.BlockBreakEvent breakEvent) {
                    RuleDispatcher.cancelDrops(breakEvent);
                }
            }
            // Takes no options, so any option given fails validation.
            @Override public void validate(Args args) { args.allowOnly(Set.of()); }
        }, "canceldrops");

        // cancels the triggering event if it can be cancelled
        registry.registerAction(new RuleComponents.Action() {
            @Override public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                if (ctx.event() instanceof org.bukkit.event.Cancellable cancellable) {
                    cancellable.setCancelled(true);
                }
            }
            @Override public void validate(Args args) { args.allowOnly(Set.of()); }
        }, "cancel", "cancelevent");

        registry.registerAction(new RuleComponents.Action() {
            // Set the first time the missing-economy warning is logged, so it appears only once
            // for this registered instance.
            private boolean warned;

            @Override public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                // Vault is checked again on every run, so the action does nothing when the plugin
                // is not enabled.
                if (target.player() == null || !vault()) return;
                // the amount may be a range or math like <var.mine.jackpot> * 0.1
                String amountText = args.text(ctx, target, AMOUNT);
                // Args.range accepts a fixed number or a min-max pair; when it returns null, the
                // raw, unresolved text is evaluated as math against the context instead.
                double[] range = Args.range(amountText);
                if (range == null) {
                    Double math = Args.math(args.raw(AMOUNT), ctx, target);
                    // An expression that can't be evaluated skips the payment.
                    if (math == null) return;
                    range = new double[] {math, math};
                }
                // Picks a uniform value between the bounds: for 5-20 and a draw of 0.4 this gives
                // 5 + 0.4 * 15 = 11; a fixed or math amount has equal bounds and stays as it is.
                double amount = range[0] + ThreadLocalRandom.current().nextDouble() * (range[1] - range[0]);
                // Rounds to two decimals: 11.237 becomes 1123.7, rounds to 1124, then 11.24.
                amount = Math.round(amount * 100) / 100.0;
                // An amount of zero, including one that rounds to zero such as 0.004, pays
                // nothing.
                if (amount == 0) return;

                // Negative amounts reach VaultHook.pay unchanged; a successful payment ends the
                // run.
                if (VaultHook.pay(target.player(), amount)) return;
                // warn once when there's no economy to pay with
                if (!VaultHook.hasEconomy() && !warned) {
                    warned = true;
                    CataMines.getInstance().getLogger().warning(
                            "money: Vault has no economy plugin (like EssentialsX) to pay with");
                }
            }
            @Override public void validate(Args args) {
                args.allowOnly(Set.of(AMOUNT));
                args.require(AMOUNT);
                // Unlike run, which skips quietly, loading fails outright when Vault isn't
                // enabled.
                if (!vault()) {
                    throw new IllegalArgumentException("needs the Vault plugin and an economy plugin");
                }
                // a fixed amount, a min-max range or math like <var.mine.jackpot> * 0.1
                String amountText = args.raw(AMOUNT);
                // isMath rejects text that parses as a condition, such as a comparison, so only
                // plain numbers, ranges or arithmetic pass.
                if (Args.range(amountText) == null && !isMath(amountText)) {
                    throw new IllegalArgumentException("'amount' must be a number like 10 or 2.5, "
                            + "a range like 5-20, math like <var.mine.jackpot> * 0.1, "
                            + "or negative to take money, got '" + amountText + "'");
                }
            }
        }, "money");

        // calls a Skript function; does nothing without Skript
        registry.registerAction(new RuleComponents.Action() {
            // Function names already warned about, so each missing function is logged once per
            // name for this action instance.
            private final Set<String> warned = new java.util.HashSet<>();

            @Override public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                if (!me.evsalix.catamines.utils.helper.CompatibilityProvider.isSkriptEnabled()) {
                    return;
                }
                String function = args.text(ctx, target, "f", "function");
                String extra = args.text(ctx, target, "args");
                // Extra arguments are split on commas and each is trimmed, so "a, b ,c" becomes
                // [a, b, c]; absent or blank args give an empty list.
                List<String> values = extra == null || extra.isBlank() ? List.of()
                        : java.util.Arrays.stream(extra.split(",")).map(String::trim).toList();
                // warned.add runs only when the call returns false, and it returns false for a
                // name already warned about, which suppresses repeat warnings.
                if (!me.evsalix.catamines.skript.SkriptFunctions.call(
                        function, target.player(), ctx.mine().name(), values) && warned.add(function)) {
                    CataMines.getInstance().getLogger().warning("skript: there's no Skript function '"
                            + function + "' (used by mine " + ctx.mine().name() + ")");
                }
            }
            @Override public void validate(Args args) {
                args.allowOnly(Set.of("f", "function", "args"));
                args.require("f", "function");
                if (!me.evsalix.catamines.utils.helper.CompatibilityProvider.isSkriptEnabled()) {
                    throw new IllegalArgumentException("needs the Skript plugin (2.15 or newer)");
                }
                String function = args.raw("f", "function");
                // Names may hold only letters, digits and underscores. They are checked only when
                // no < placeholder is present, and % is not treated as a placeholder here.
                if (!function.contains("<") && !function.matches("[\\p{L}\\p{N}_]+")) {
                    throw new IllegalArgumentException("'" + function
                            + "' isn't a function name");
                }
            }
        }, "skript");

        // variable actions
        VariableComponents.register(registry);

        // calls another rule
        registry.registerAction(new RuleCallAction(), "rule", "call");
        // delays the rest of the rule
        registry.registerAction(new DelayAction(), "delay", "wait");

        // effect actions
        EffectComponents.register(registry);

        // TARGETS
        registry.registerTargeter(new RuleComponents.Targeter() {
            @Override public List<RuleContext.Target> targets(RuleContext ctx, Args args) {
                // Always exactly one target, the one that triggered the rule.
                return List.of(ctx.triggerTarget());
            }
            @Override public void validate(Args args) { args.allowOnly(Set.of()); }
        }, "trigger");

        registry.registerTargeter(new RuleComponents.Targeter() {
            @Override public List<RuleContext.Target> targets(RuleContext ctx, Args args) {
                List<RuleContext.Target> targets = new ArrayList<>();
                // Scans every online player on each call and keeps those whose location lies
                // inside the compiled mine region.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (ctx.compiled().contains(player.getLocation())) {
                        targets.add(new RuleContext.Target(player, player.getLocation()));
                    }
                }
                return targets;
            }
            @Override public void validate(Args args) { args.allowOnly(Set.of()); }
        }, "playersinmine");

        registry.registerTargeter(new RuleComponents.Targeter() {
            @Override public List<RuleContext.Target> targets(RuleContext ctx, Args args) {
                // The distance defaults to 10 and is resolved with a null target, since targets
                // are not chosen yet.
                double distance = args.number(ctx, null, 10, "d", "distance");
                List<RuleContext.Target> targets = new ArrayList<>();
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // Nearness is decided by the compiled region's isNear, with the resolved
                    // distance passed through.
                    if (ctx.compiled().isNear(player.getLocation(), distance)) {
                        targets.add(new RuleContext.Target(player, player.getLocation()));
                    }
                }
                return targets;
            }
            @Override public void validate(Args args) {
                args.allowOnly(Set.of("d", "distance"));
                args.requireNumber(0, 1000, "d", "distance");
            }
        }, "playersnearmine", "pnm");

        registry.registerTargeter(new RuleComponents.Targeter() {
            @Override public List<RuleContext.Target> targets(RuleContext ctx, Args args) {
                // The radius defaults to 10 and is resolved with a null target, like the distance
                // above.
                double radius = args.number(ctx, null, 10, "r", "radius");
                List<RuleContext.Target> targets = new ArrayList<>();
                // Only players in the context location's world are checked. Squared distances are
                // compared, so a radius of 10 keeps players whose squared distance is at most 100.
                for (Player player : ctx.location().getWorld().getPlayers()) {
                    if (player.getLocation().distanceSquared(ctx.location()) <= radius * radius) {
                        targets.add(new RuleContext.Target(player, player.getLocation()));
                    }
                }
                return targets;
            }
            @Override public void validate(Args args) {
                args.allowOnly(Set.of("r", "radius"));
                args.requireNumber(0, 1000, "r", "radius");
            }
        }, "playersinradius", "pir");

        // CONDITIONS
        registry.registerCondition(new RuleComponents.Condition() {
            @Override public boolean test(RuleContext ctx, RuleContext.Target target, Args args) {
                // the target's player, else the context's player
                Player player = target != null && target.player() != null ? target.player() : ctx.player();
                // With no player on either the target or the context, the condition is false.
                return player != null && player.hasPermission(args.text(ctx, target, "p", "perm", "permission"));
            }
            @Override public void validate(Args args) {
                args.allowOnly(Set.of("p", "perm", "permission"));
                args.require("p", "perm", "permission");
            }
        }, "permission", "perm");

        registry.registerCondition(new RuleComponents.Condition() {
            @Override public boolean test(RuleContext ctx, RuleContext.Target target, Args args) {
                // nextDouble is in [0, 1), so a chance of 25 passes about one time in four, 0
                // never passes and 100 always passes.
                return ThreadLocalRandom.current().nextDouble() * 100
                        < args.number(ctx, target, 0, "c", "chance");
            }
            @Override public void validate(Args args) {
                args.allowOnly(Set.of("c", "chance"));
                args.require("c", "chance");
                args.requireNumber(0, 100, "c", "chance");
            }
        }, "chance");

        // matches the cause of the current reset
        registry.registerCondition(new RuleComponents.Condition() {
            @Override public boolean test(RuleContext ctx, RuleContext.Target target, Args args) {
                String cause = ctx.extra().get("reset.cause");
                // When the context's extra map holds no reset cause, the condition is false.
                if (cause == null) return false;
                for (String wanted : args.text(ctx, target, "c", "cause").split(",")) {
                    // Each listed name is trimmed and compared case-insensitively, so "timer,
                    // Command" matches either cause.
                    if (wanted.trim().equalsIgnoreCase(cause)) return true;
                }
                return false;
            }
            @Override public void validate(Args args) {
                args.allowOnly(Set.of("c", "cause"));
                args.require("c", "cause");
                // a comma-separated list; each must name a reset cause
                for (String cause : args.raw("c", "cause").split(",")) {
                    // Uppercased with the root locale so names compare against the enum constants
                    // whatever the server locale.
                    String name = cause.trim().toUpperCase(java.util.Locale.ROOT);
                    if (java.util.Arrays.stream(me.evsalix.catamines.api.ResetCause.values())
                            .noneMatch(c -> c.name().equals(name))) {
                        throw new IllegalArgumentException("'" + cause.trim()
                                + "' isn't a reset cause (timer, remaining, command, plugin)");
                    }
                }
            }
        }, "resetcause", "cause");

        // the main-hand item's level of an enchantment, within min and max
        registry.registerCondition(new RuleComponents.Condition() {
            @Override public boolean test(RuleContext ctx, RuleContext.Target target, Args args) {
                Player player = player(ctx, target);
                org.bukkit.enchantments.Enchantment enchantment = enchantment(args.text(ctx, target,
                        "e", "enchant", "enchantment"));
                // A missing player or an unknown resolved enchantment fails the condition instead
                // of throwing.
                if (player == null || enchantment == null) return false;
                int level = player.getInventory().getItemInMainHand().getEnchantmentLevel(enchantment);
                // Level 0 means the item lacks the enchantment and never passes; min defaults to 1
                // and max is unbounded, so with min 2 and max 3 a level of 4 fails.
                return level > 0
                        && level >= args.number(ctx, target, 1, "min")
                        && level <= args.number(ctx, target, Integer.MAX_VALUE, "max");
            }
            @Override public void validate(Args args) {
                args.allowOnly(Set.of("e", "enchant", "enchantment", "min", "max"));
                args.require("e", "enchant", "enchantment");
                args.requireNumber(1, 255, "min");
                args.requireNumber(1, 255, "max");
                String name = args.raw("e", "enchant", "enchantment");
                // Only names without placeholders can be looked up at load; the rest are checked
                // at run time and simply fail if unknown.
                if (!hasPlaceholder(name) && enchantment(name) == null) {
                    throw new IllegalArgumentException("unknown enchantment '" + name + "'");
                }
            }
        }, "enchant", "enchantment");

        // the main-hand item's type: a tool family, hand, an item tag or an item id,
        // several separated by commas
        registry.registerCondition(new RuleComponents.Condition() {
            @Override public boolean test(RuleContext ctx, RuleContext.Target target, Args args) {
                Player player = player(ctx, target);
                if (player == null) return false;
                Material held = player.getInventory().getItemInMainHand().getType();
                // Each comma-separated type is tried in turn and the first match wins; a type that
                // doesn't resolve is skipped instead of failing.
                for (String type : args.text(ctx, target, "t", "type").split(",")) {
                    java.util.function.Predicate<Material> matcher = toolMatcher(type.trim());
                    if (matcher != null && matcher.test(held)) return true;
                }
                return false;
            }
            @Override public void validate(Args args) {
                args.allowOnly(Set.of("t", "type"));
                args.require("t", "type");
                String types = args.raw("t", "type");
                // Any placeholder skips every type check, because the list is only known after
                // resolving.
                if (hasPlaceholder(types)) return;
                for (String type : types.split(",")) {
                    if (toolMatcher(type.trim()) == null) {
                        throw new IllegalArgumentException("'" + type.trim() + "' isn't a tool type ("
                                + String.join(", ", TOOL_TAGS.keySet())
                                + ", hand), an item id like shears or an item tag like #minecraft:pickaxes");
                    }
                }
            }
        }, "tool");

        // the item in hand matches an item spec
        registry.registerCondition(new RuleComponents.Condition() {
            @Override public boolean test(RuleContext ctx, RuleContext.Target target, Args args) {
                Player player = player(ctx, target);
                if (player == null) return false;
                String input = args.text(ctx, target, ITEM);
                // @ specs are parsed each time, others are cached
                ItemStack wanted = input.trim().startsWith("@")
                        ? parseItem(input)
                        : itemCache.computeIfAbsent(input, BuiltInComponents::parseItem);
                // A spec that fails to parse makes the condition false; computeIfAbsent stores no
                // entry for a null result, so that spec is parsed again on the next test.
                if (wanted == null) return false;
                // specs with components or @ compare exactly, others by type only
                boolean exact = args.raw(ITEM).contains("[") || args.raw(ITEM).trim().startsWith("@");
                String hand = args.raw("hand");
                org.bukkit.inventory.PlayerInventory inventory = player.getInventory();
                // The main hand is checked unless hand is off, and the off hand only for off or
                // any, so an absent or main hand looks at the main hand alone.
                boolean main = !"off".equalsIgnoreCase(hand) && matches(inventory.getItemInMainHand(), wanted, exact);
                boolean off = ("off".equalsIgnoreCase(hand) || "any".equalsIgnoreCase(hand))
                        && matches(inventory.getItemInOffHand(), wanted, exact);
                return main || off;
            }
            @Override public void validate(Args args) {
                args.allowOnly(Set.of("item", "i", "hand"));
                args.require(ITEM);
                Set<String> positions = Set.of("main", "off", "any");
                String hand = args.raw("hand");
                if (hand != null && !positions.contains(hand.toLowerCase(java.util.Locale.ROOT))) {
                    throw new IllegalArgumentException("'hand' must be main, off or any");
                }
                // build the item now so a bad id fails on load
                String item = args.raw(ITEM);
                if (!hasPlaceholder(item)) CataMines.getInstance().getItemLibrary().create(item);
            }
        }, "holding");
    }

    /**
     * Insertion-ordered so the tool error message lists the families as added: pickaxe, axe,
     * shovel, hoe, sword.
     */
    private static final Map<String, Tag<Material>> TOOL_TAGS = new java.util.LinkedHashMap<>();

    static {
        TOOL_TAGS.put("pickaxe", Tag.ITEMS_PICKAXES);
        TOOL_TAGS.put("axe", Tag.ITEMS_AXES);
        TOOL_TAGS.put("shovel", Tag.ITEMS_SHOVELS);
        TOOL_TAGS.put("hoe", Tag.ITEMS_HOES);
        TOOL_TAGS.put("sword", Tag.ITEMS_SWORDS);
    }

    /**
     * Prefers the target's player and falls back to the context's player; either may be null.
     */
    private static @Nullable Player player(RuleContext ctx, RuleContext.@Nullable Target target) {
        return target != null && target.player() != null ? target.player() : ctx.player();
    }

    /**
     * Treats any < or % as a placeholder marker, so such values are left for the run-time checks
     * once resolved.
     */
    private static boolean hasPlaceholder(String value) {
        return value.contains("<") || value.contains("%");
    }

    private static @Nullable org.bukkit.enchantments.Enchantment enchantment(@Nullable String name) {
        if (name == null) return null;
        // The name is trimmed and lowercased first, so " SHARPNESS " and "sharpness" give the same
        // key; text NamespacedKey.fromString can't parse yields null.
        NamespacedKey key = NamespacedKey.fromString(name.trim().toLowerCase(java.util.Locale.ROOT));
        return key == null ? null
                : io.papermc.paper.registry.RegistryAccess.registryAccess()
                        .getRegistry(io.papermc.paper.registry.RegistryKey.ENCHANTMENT).get(key);
    }

    /** A tool type: a family, "hand", an item tag (#axes, #mineable/axe), or an item name. */
    private static @Nullable java.util.function.Predicate<Material> toolMatcher(String type) {
        // Checked in order: families, then hand, then #tags, then item names, so "pickaxe" means
        // the whole pickaxe tag.
        String lower = type.toLowerCase(java.util.Locale.ROOT);
        Tag<Material> shorthand = TOOL_TAGS.get(lower);
        if (shorthand != null) return shorthand::isTagged;
        // "hand" matches when the held item is air, that is, an empty hand.
        if (lower.equals("hand")) return Material::isAir;
        if (lower.startsWith("#")) {
            NamespacedKey key = NamespacedKey.fromString(lower.substring(1));
            Tag<Material> tag = key == null ? null
                    : Bukkit.getTag("items", key, Material.class);
            return tag == null ? null : tag::isTagged;
        }
        Material material = Material.matchMaterial(lower);
        // Only materials that are items match, by equality; anything else returns null.
        return material != null && material.isItem() ? material::equals : null;
    }

    // parsed items by spec
    private static final Map<String, @Nullable ItemStack> itemCache = new HashMap<>();

    private static @Nullable ItemStack parseItem(String item) {
        try {
            // Turns the library's IllegalArgumentException for a bad spec into null, so the
            // holding condition fails instead of throwing.
            return CataMines.getInstance().getItemLibrary().create(item);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean matches(ItemStack held, ItemStack wanted, boolean exact) {
        // Exact matching uses isSimilar, which compares type and metadata but not stack size;
        // otherwise only the material is compared.
        return exact ? held.isSimilar(wanted) : held.getType() == wanted.getType();
    }

    private static boolean vault() {
        // Checks only that Vault is enabled, not that an economy is present, which money handles
        // separately.
        return Bukkit.getPluginManager().isPluginEnabled("Vault");
    }

    /** Converts game ticks (50 ms each) to a duration. */
    private static Duration ticks(double ticks) {
        // One tick is 50 ms, so 40 ticks give 2000 ms; the cast truncates, so 0.03 ticks give 1
        // ms.
        return Duration.ofMillis((long) (ticks * 50));
    }

    /** Whether the value parses as a math expression rather than a condition. */
    private static boolean isMath(String value) {
        try {
            // Text that parses as a condition counts as not math, and text that fails to parse
            // also returns false.
            return !me.evsalix.catamines.engine.rules.Expression.parse(value).isCondition();
        } catch (me.evsalix.catamines.engine.rules.Expression.ExpressionException e) {
            return false;
        }
    }

    private static ItemStack item(RuleContext ctx, RuleContext.Target target, Args args) {
        ItemStack item = CataMines.getInstance().getItemLibrary().create(args.text(ctx, target, ITEM));
        // The amount defaults to 1 and anything below 1 is raised to 1; the int cast truncates, so
        // 2.9 becomes 2.
        item.setAmount((int) Math.max(1, args.number(ctx, target, 1, AMOUNT)));
        return item;
    }

    private static void validateItem(Args args) {
        args.allowOnly(Set.of("item", "i", "amount", "a"));
        args.require(ITEM);
        // The amount must lie between 1 and 6400 when given.
        args.requireNumber(1, 6400, AMOUNT);
        // build the item now so a bad id fails on load
        String item = args.raw(ITEM);
        // Uses the same < or % test as hasPlaceholder, so items with placeholders are built only
        // at run time.
        if (!item.contains("<") && !item.contains("%")) {
            CataMines.getInstance().getItemLibrary().create(item);
        }
    }
}
