/*
 * Registers five effect targeters and five effect actions with the rule registry; each is an
 * anonymous class with a load-time validate and a run-time method. Targeters turn a RuleContext
 * into player-less places (origin, mine centre, random spots in the mine, random spots in a
 * sphere, or a horizontal ring), and actions then act on each target's player or location.
 * validate checks only constant argument text and skips anything that looks like a placeholder, so
 * run resolves text through the context and quietly does nothing when a resolved name is unknown.
 * The helpers origin, place, amount and the registry-key lookups are shared by both halves.
 */
package me.evsalix.catamines.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import me.evsalix.catamines.engine.rules.Ticks;
import me.evsalix.catamines.worldedit.CompiledMine;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * The effect targets and actions rules can use: places around the event's origin or inside the mine, and
 * particles, potions, teleports, launches and lightning.
 */
final class EffectComponents {

    /**
     * Alias lists for the amount and radius arguments, passed as varargs wherever either spelling
     * is accepted.
     */
    private static final String[] AMOUNT = {"amount", "a"};
    private static final String[] RADIUS = {"r", "radius"};

    /** The most places one rule can choose. */
    private static final int MAX_PLACES = 200;

    /**
     * Only static members; the class is never instantiated.
     */
    private EffectComponents() {}

    /** Adds every effect target and action this file defines. */
    static void register(RuleRegistry registry) {
        registerTargeters(registry);
        registerActions(registry);
    }

    /**
     * Each targeter is registered under one or more aliases given after the instance.
     */
    private static void registerTargeters(RuleRegistry registry) {
        registry.registerTargeter(new RuleComponents.Targeter() {
            @Override
            public List<RuleContext.Target> targets(RuleContext ctx, Args args) {
                return List.of(place(origin(ctx)));
            }

            @Override
            public void validate(Args args) {
                // An empty allowed set makes any argument at all a load error.
                args.allowOnly(Set.of());
            }
        }, "origin", "block");

        registry.registerTargeter(new RuleComponents.Targeter() {
            @Override
            public List<RuleContext.Target> targets(RuleContext ctx, Args args) {
                return List.of(place(RuleDispatcher.center(ctx.compiled(), ctx.mine().currentPlan())));
            }

            @Override
            public void validate(Args args) {
                args.allowOnly(Set.of());
            }
        }, "minecenter", "center");

        registry.registerTargeter(new RuleComponents.Targeter() {
            @Override
            public List<RuleContext.Target> targets(RuleContext ctx, Args args) {
                // Fewer than amount places can come back, or none, because randomInMine gives up
                // after twenty misses and those draws are dropped.
                int amount = amount(ctx, args);
                // Anything but "true" in any case means false; validate has already rejected other
                // constant text.
                boolean air = "true".equalsIgnoreCase(args.raw("air"));
                List<RuleContext.Target> targets = new ArrayList<>();
                for (int i = 0; i < amount; i++) {
                    Location spot = randomInMine(ctx.compiled(), air);
                    if (spot != null) targets.add(place(spot));
                }
                return targets;
            }

            @Override
            public void validate(Args args) {
                args.allowOnly(Set.of("amount", "a", "air"));
                args.requireNumber(1, MAX_PLACES, AMOUNT);
                requireBoolean(args, "air");
            }
        }, "randominmine", "rim");

        registry.registerTargeter(new RuleComponents.Targeter() {
            @Override
            public List<RuleContext.Target> targets(RuleContext ctx, Args args) {
                int amount = amount(ctx, args);
                // The radius defaults to 5 when the rule gives none; validate keeps constants
                // within 0 to 100.
                double radius = args.number(ctx, null, 5, RADIUS);
                Location origin = origin(ctx);
                ThreadLocalRandom random = ThreadLocalRandom.current();
                List<RuleContext.Target> targets = new ArrayList<>();
                for (int i = 0; i < amount; i++) {
                    // A direction from a gaussian, a radius by cube root: both needed for an even fill.
                    Vector direction = new Vector(random.nextGaussian(), random.nextGaussian(), random.nextGaussian());
                    // Three zero gaussians give a zero-length vector, and normalizing it would
                    // divide by zero, so that draw points straight up instead.
                    if (direction.lengthSquared() == 0) direction = new Vector(0, 1, 0);
                    // Volume grows with the cube of the radius, so the cube root spreads points
                    // evenly through the sphere: half of them fall within radius times cbrt(0.5),
                    // about 0.794 of the radius, rather than bunching at the centre.
                    double distance = radius * Math.cbrt(random.nextDouble());
                    // Location.add mutates its receiver, so the origin is cloned for each place;
                    // without that every point would be offset from the last.
                    targets.add(place(origin.clone().add(direction.normalize().multiply(distance))));
                }
                return targets;
            }

            @Override
            public void validate(Args args) {
                args.allowOnly(Set.of("amount", "a", "r", "radius"));
                args.requireNumber(1, MAX_PLACES, AMOUNT);
                args.requireNumber(0, 100, RADIUS);
            }
        }, "randomnear", "rnear");

        registry.registerTargeter(new RuleComponents.Targeter() {
            @Override
            public List<RuleContext.Target> targets(RuleContext ctx, Args args) {
                // A ring defaults to 12 points, unlike the other targeters, whose default through
                // amount() is 1.
                int amount = args.has(AMOUNT) ? amount(ctx, args) : 12;
                double radius = args.number(ctx, null, 3, RADIUS);
                Location origin = origin(ctx);
                List<RuleContext.Target> targets = new ArrayList<>();
                for (int i = 0; i < amount; i++) {
                    // Points are spaced evenly around the circle in x and z with y unchanged; for
                    // amount 4 and radius 3 the offsets are (3, 0), (0, 3), (-3, 0) and (0, -3).
                    double angle = Math.PI * 2 * i / amount;
                    targets.add(place(origin.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius)));
                }
                return targets;
            }

            @Override
            public void validate(Args args) {
                args.allowOnly(Set.of("amount", "a", "r", "radius"));
                args.requireNumber(1, MAX_PLACES, AMOUNT);
                args.requireNumber(0, 100, RADIUS);
            }
        }, "ring");
    }

    /** A target that has no player: the usual shape of an effect place. */
    private static RuleContext.Target place(Location location) {
        // The null player slot means actions that need a player skip these targets.
        return new RuleContext.Target(null, location);
    }

    private static int amount(RuleContext ctx, Args args) {
        // Rounds, then clamps to 1..MAX_PLACES: 2.6 gives 3, 0.2 rounds to 0 and becomes 1, and
        // 500 becomes 200.
        return (int) Math.max(1, Math.min(MAX_PLACES, Math.round(args.number(ctx, null, 1, AMOUNT))));
    }

    /**
     * Where an event happened, as a usable location. Break, place and remaining rules only know a block, so they get
     * its centre; everything else already has an exact spot.
     */
    static Location origin(RuleContext ctx) {
        // A break at block (10, 64, -3) gives (10.5, 64.5, -2.5); other triggers get a clone, so
        // callers that add offsets or set yaw and pitch never change the context's own location.
        return switch (ctx.trigger()) {
            case "break", "place", "remaining" ->
                    ctx.location().toBlockLocation().add(0.5, 0.5, 0.5);
            default -> ctx.location().clone();
        };
    }

    /**
     * A random point inside the mine, restricted to air when asked.
     *
     * <p>The point is drawn inside a region's bounding box and kept only if the region's real shape contains it.
     * After twenty failed tries there is no point.
     */
    @org.jetbrains.annotations.Nullable
    private static Location randomInMine(CompiledMine compiled, boolean air) {
        // One snapshot serves both the weight total and the pick loop, so both walk the same
        // regions in the same order.
        List<CompiledMine.CompiledRegion> regions = List.copyOf(compiled.regions().values());
        long total = 0;
        // Regions are weighted by volume so larger regions get proportionally more points; the
        // floor of 1 keeps every region pickable.
        for (CompiledMine.CompiledRegion region : regions) total += Math.max(1, region.region().getVolume());

        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < 20; attempt++) {
            // Weighted pick: with volumes 100 and 300 the total is 400; a pick of 250 becomes 150
            // after the first region and -150 after the second, so the second is chosen, while
            // picks below 100 choose the first.
            long pick = random.nextLong(total);
            // The weights sum to total and pick is below it, so the loop always assigns a region;
            // this initial value is only there to make the variable definitely assigned.
            CompiledMine.CompiledRegion chosen = regions.getLast();
            for (CompiledMine.CompiledRegion region : regions) {
                pick -= Math.max(1, region.region().getVolume());
                if (pick < 0) { chosen = region; break; }
            }
            com.sk89q.worldedit.regions.Region region = chosen.region();
            com.sk89q.worldedit.math.BlockVector3 min = region.getMinimumPoint();
            com.sk89q.worldedit.math.BlockVector3 max = region.getMaximumPoint();
            // nextInt's upper bound is exclusive, hence the +1 so the maximum corner can be drawn.
            com.sk89q.worldedit.math.BlockVector3 point = com.sk89q.worldedit.math.BlockVector3.at(
                    random.nextInt(min.x(), max.x() + 1),
                    random.nextInt(min.y(), max.y() + 1),
                    random.nextInt(min.z(), max.z() + 1));
            // For non-box shapes the bounding box holds points outside the region; such a miss
            // costs one of the twenty attempts.
            if (!region.contains(point)) continue;
            org.bukkit.World world = com.sk89q.worldedit.bukkit.BukkitAdapter.adapt(chosen.world());
            // The air check reads the live world block at the drawn point.
            if (air && !world.getBlockAt(point.x(), point.y(), point.z()).getType().isAir()) continue;
            // The +0.5 puts the point in the centre of its block.
            return new Location(world, point.x() + 0.5, point.y() + 0.5, point.z() + 0.5);
        }
        return null;
    }

    private static void registerActions(RuleRegistry registry) {
        // Draws the particle at each target: a player target uses a spot one block above the feet,
        // and any other target uses its location.
        registry.registerAction(new RuleComponents.Action() {
            @Override
            public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                // Constant particle names are checked when the rule loads, so a null here comes from a
                // placeholder that named no particle.
                Particle particle = particle(args.text(ctx, target, "p", "particle"));
                // The particle name is resolved at run time, and an unknown result simply skips
                // the effect.
                if (particle == null) return;

                // getLocation returns a fresh copy, so the added block of height never moves the
                // player.
                Location at = target.player() != null ? target.player().getLocation().add(0, 1, 0) : target.location();
                // Clamped to 1..1000 like the validated range, then truncated rather than rounded,
                // so 2.9 gives 2.
                int amount = (int) Math.max(1, Math.min(1_000,
                        args.number(ctx, target, 10, AMOUNT)));
                double spread = args.number(ctx, target, 0.3, "spread", "s");
                double speed = args.number(ctx, target, 0, "speed");
                // The one spread value is used as the offset on all three axes.
                at.getWorld().spawnParticle(particle, at, amount, spread, spread, spread, speed, data(particle, ctx, target, args));
            }

            @Override
            public void validate(Args args) {
                args.allowOnly(Set.of("p", "particle", "amount", "a", "spread", "s", "speed",
                        "color", "to", "size", "block", "item"));
                args.require("p", "particle");
                args.requireNumber(1, 1_000, AMOUNT);
                args.requireNumber(0, 100, "spread", "s");
                args.requireNumber(0, 100, "speed");
                args.requireNumber(0.01, 10, "size");

                String name = args.raw("p", "particle");
                // A placeholder name can only be checked once it resolves, at run time.
                if (placeholder(name)) return;
                Particle particle = particle(name);
                if (particle == null) throw new IllegalArgumentException("'" + name + "' isn't a particle, like flame or happy_villager");

                // The accepted data types are exactly those data() knows how to build; any other
                // kind of particle is rejected at load.
                Class<?> type = particle.getDataType();
                if (type != Void.class && type != Particle.DustOptions.class && type != Particle.DustTransition.class
                        && type != BlockData.class && type != ItemStack.class && type != Color.class
                        && type != Float.class && type != Integer.class) {
                    throw new IllegalArgumentException("the particle '" + name + "' isn't supported");
                }
                for (String key : new String[]{"color", "to"}) {
                    String color = args.raw(key);
                    if (color != null && !placeholder(color) && color(color) == null) {
                        throw new IllegalArgumentException("'" + color + "' isn't a color like #ff8800");
                    }
                }
                String block = args.raw("block");
                // Bukkit.createBlockData throws IllegalArgumentException for bad text, which
                // surfaces as this rule's load error.
                if (block != null && !placeholder(block)) Bukkit.createBlockData(block);
            }
        }, "particle");

        registry.registerAction(new RuleComponents.Action() {
            @Override
            public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                Player player = target.player();
                PotionEffectType type = potion(args.text(ctx, target, "effect", "e", "type"));
                // Targets without a player, or effect names that resolve to nothing, are skipped.
                if (player == null || type == null) return;

                // Removal ignores duration, level and particles.
                if ("true".equalsIgnoreCase(args.raw("remove"))) {
                    player.removePotionEffect(type);
                    return;
                }
                long ticks = args.has("duration", "d")
                        ? Ticks.parse(args.text(ctx, target, "duration", "d")).orElse(200L) : 200L;
                // The user-facing level is 1-based while the amplifier is 0-based, so level 1
                // becomes amplifier 0.
                int level = (int) Math.max(1, Math.min(255, args.number(ctx, target, 1, "level", "l")));
                boolean particles = !"false".equalsIgnoreCase(args.raw("particles"));
                // The flags are ambient false, particles as asked, and icon shown; the tick count
                // is capped to fit an int.
                player.addPotionEffect(new PotionEffect(type, (int) Math.min(Integer.MAX_VALUE, ticks),
                        level - 1, false, particles, true));
            }

            @Override
            public void validate(Args args) {
                args.allowOnly(Set.of("effect", "e", "type", "duration", "d", "level", "l", "particles", "remove"));
                args.require("effect", "e", "type");
                args.requireNumber(1, 255, "level", "l");
                requireBoolean(args, "particles");
                requireBoolean(args, "remove");

                String name = args.raw("effect", "e", "type");
                if (!placeholder(name) && potion(name) == null) {
                    throw new IllegalArgumentException("'" + name + "' isn't a potion effect, like speed or haste");
                }
                String duration = args.raw("duration", "d");
                // orElse(0) makes unparseable text and zero or negative times fail the same check.
                if (duration != null && !placeholder(duration) && Ticks.parse(duration).orElse(0L) <= 0) {
                    throw new IllegalArgumentException("'duration' must be a time, like 200 (ticks), 10s or 1m");
                }
            }
        }, "potion");

        registry.registerAction(new RuleComponents.Action() {
            @Override
            public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                Player player = target.player();
                if (player == null) return;
                Location to = destination(ctx, player, args);
                // A null destination, from an unknown anchor, a missing world or an unparsable
                // axis, leaves the player in place.
                if (to != null) player.teleport(to);
            }

            @Override
            public void validate(Args args) {
                args.allowOnly(Set.of("to", "x", "y", "z", "world", "w", "yaw", "pitch"));
                String to = args.raw("to");
                // The two ways of giving a destination exclude each other, and one of them is
                // required.
                boolean coordinates = args.has("x") || args.has("y") || args.has("z");
                if (to == null && !coordinates) {
                    throw new IllegalArgumentException("needs 'to' (origin, center or out) or coordinates x, y, z");
                }
                if (to != null && coordinates) {
                    throw new IllegalArgumentException("use either 'to' or coordinates");
                }
                if (to != null && !placeholder(to)
                        && !List.of("origin", "center", "out").contains(to.toLowerCase(java.util.Locale.ROOT))) {
                    throw new IllegalArgumentException("'to' must be origin, center or out");
                }
                for (String axis : new String[]{"x", "y", "z", "yaw", "pitch"}) {
                    String value = args.raw(axis);
                    // Passing 0 as the current value only checks that the text parses; the real
                    // value is applied at run time.
                    if (value != null && !placeholder(value) && coordinate(value, 0) == null) {
                        throw new IllegalArgumentException("'" + axis + "' must be a number, or ~ / ~5 for the "
                                + "player's own position");
                    }
                }
                String world = args.raw("world", "w");
                if (world != null && !placeholder(world) && Bukkit.getWorld(world) == null) {
                    throw new IllegalArgumentException("there's no world '" + world + "'");
                }
            }
        }, "teleport", "tp");

        registry.registerAction(new RuleComponents.Action() {
            @Override
            public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                Player player = target.player();
                if (player == null) return;

                // The explicit x, y and z parts are world-axis velocities, each validated to the
                // range -10 to 10.
                Vector push = new Vector(
                        args.number(ctx, target, 0, "x"),
                        args.number(ctx, target, 0, "y"),
                        args.number(ctx, target, 0, "z"));

                double forward = args.number(ctx, target, 0, "forward", "f");
                // getDirection is a unit vector along the player's look, so forward includes an
                // upward or downward part when the player looks up or down.
                if (forward != 0) push.add(player.getLocation().getDirection().multiply(forward));

                double away = args.number(ctx, target, 0, "away");
                if (away != 0) {
                    // Horizontal direction from the event origin to the player; zeroing y keeps
                    // "away" a sideways push.
                    Vector from = player.getLocation().toVector()
                            .subtract(origin(ctx).toVector())
                            .setY(0);
                    // A player standing almost exactly on the origin has no usable direction, so
                    // the away part is skipped rather than normalizing a near-zero vector.
                    if (from.lengthSquared() > 1.0E-6) push.add(from.normalize().multiply(away));
                }

                // The push is added to the current velocity instead of replacing it.
                player.setVelocity(player.getVelocity().add(push));
            }

            @Override
            public void validate(Args args) {
                args.allowOnly(Set.of("x", "y", "z", "forward", "f", "away"));
                // Each inner array is one argument with its aliases, checked separately.
                for (String[] names : new String[][]{{"x"}, {"y"}, {"z"}, {"forward", "f"}, {"away"}}) {
                    args.requireNumber(-10, 10, names);
                }
                if (!args.has("x") && !args.has("y") && !args.has("z")
                        && !args.has("forward", "f") && !args.has("away")) {
                    throw new IllegalArgumentException("needs a direction: x, y, z, forward or away");
                }
            }
        }, "launch", "velocity");

        registry.registerAction(new RuleComponents.Action() {
            @Override
            public void run(RuleContext ctx, RuleContext.Target target, Args args) {
                Location at = target.location();
                // strikeLightning can hurt and ignite, while strikeLightningEffect is only visual;
                // only "true" asks for damage.
                if ("true".equalsIgnoreCase(args.raw("damage"))) {
                    at.getWorld().strikeLightning(at);
                } else {
                    at.getWorld().strikeLightningEffect(at);
                }
            }

            @Override
            public void validate(Args args) {
                args.allowOnly(Set.of("damage"));
                requireBoolean(args, "damage");
            }
        }, "lightning");
    }

    /**
     * The spot a player is sent to, from either a named anchor or explicit coordinates.
     *
     * <p>Each coordinate may be a number, {@code ~} for the current value, {@code ~5} for five more, or a text
     * placeholder that resolves to either. Leaving an axis out moves only the other axes.
     */
    @org.jetbrains.annotations.Nullable
    private static Location destination(RuleContext ctx, Player player, Args args) {
        Location here = player.getLocation();

        // Destination text resolves without a target, so only placeholders that need no target
        // fill in.
        String to = args.text(ctx, null, "to");
        if (to != null) return switch (to.toLowerCase(java.util.Locale.ROOT)) {
            // withLook keeps the player's current facing at the new spot.
            case "origin" -> withLook(origin(ctx), here);
            case "center" -> withLook(RuleDispatcher.center(ctx.compiled(), ctx.mine().currentPlan()), here);
            case "out" -> out(ctx.compiled(), here);
            // A placeholder that resolves to something other than the three anchors yields no
            // destination.
            default -> null;
        };

        String worldName = args.text(ctx, null, "world", "w");
        // Without a world argument the player's current world is kept.
        org.bukkit.World world = worldName == null ? here.getWorld() : Bukkit.getWorld(worldName);
        if (world == null) return null;

        Double x = coordinate(args.text(ctx, null, "x"), here.getX());
        Double y = coordinate(args.text(ctx, null, "y"), here.getY());
        Double z = coordinate(args.text(ctx, null, "z"), here.getZ());
        Double yaw = coordinate(args.text(ctx, null, "yaw"), here.getYaw());
        Double pitch = coordinate(args.text(ctx, null, "pitch"), here.getPitch());

        // Any axis that fails to parse cancels the whole teleport rather than using a partial
        // position.
        if (x == null || y == null || z == null || yaw == null || pitch == null) return null;
        return new Location(world, x, y, z, yaw.floatValue(), pitch.floatValue());
    }

    /** The mine's reset teleport location, or else just above the top of the region the player stands in. */
    @org.jetbrains.annotations.Nullable
    private static Location out(CompiledMine compiled, Location here) {
        Location location = compiled.resetTeleportLocation();
        if (location != null) return location;
        // Without a reset teleport location, use the block above the top of the region containing the player.
        for (CompiledMine.CompiledRegion region : compiled.regions().values()) {
            if (region.contains(here)) {
                Location top = here.clone();
                // Only y changes, to one above the region's top block row; x, z and the player's
                // look are kept.
                top.setY(region.region().getMaximumPoint().y() + 1);
                return top;
            }
        }
        // Without a reset location and outside every region there is nowhere to send the player.
        return null;
    }

    /**
     * Mutates and returns the given location.
     */
    private static Location withLook(Location location, Location look) {
        location.setYaw(look.getYaw());
        location.setPitch(look.getPitch());
        return location;
    }

    /**
     * Resolves one axis: absent keeps the current value, {@code ~} and {@code ~n} offset it, anything else is an
     * absolute number. Returns null when the text doesn't parse, which only a placeholder can produce once
     * validation has run, since a constant that doesn't parse was rejected at load time.
     */
    @org.jetbrains.annotations.Nullable
    static Double coordinate(@org.jetbrains.annotations.Nullable String value, double own) {
        // With a current value of 64: null gives 64, "~" gives 64, "~5" gives 69, "~-2" gives 62,
        // "12" gives 12, and "abc" gives null.
        if (value == null) return own;
        String s = value.trim();
        try {
            if (s.startsWith("~")) {
                // A lone "~" adds nothing; otherwise the text after the tilde is parsed as the
                // offset.
                return own + (s.length() == 1 ? 0 : Double.parseDouble(s.substring(1)));
            }
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The particle for the registry name, for example "flame" or "happy_villager". Unknown names return null. */
    @org.jetbrains.annotations.Nullable
    private static Particle particle(@org.jetbrains.annotations.Nullable String name) {
        NamespacedKey key = key(name);
        return key == null ? null : Registry.PARTICLE_TYPE.get(key);
    }

    @org.jetbrains.annotations.Nullable
    private static PotionEffectType potion(@org.jetbrains.annotations.Nullable String name) {
        NamespacedKey key = key(name);
        return key == null ? null : Registry.EFFECT.get(key);
    }

    @org.jetbrains.annotations.Nullable
    private static NamespacedKey key(@org.jetbrains.annotations.Nullable String name) {
        // Names are trimmed and lower-cased first; NamespacedKey.fromString assumes the minecraft
        // namespace when none is given and returns null for text that isn't a valid key.
        return name == null ? null : NamespacedKey.fromString(name.trim().toLowerCase(java.util.Locale.ROOT));
    }

    /** The data a particle type needs, only when it needs any. */
    @org.jetbrains.annotations.Nullable
    private static Object data(Particle particle, RuleContext ctx, RuleContext.Target target, Args args) {
        Class<?> type = particle.getDataType();
        Color color = color(args.text(ctx, target, "color"));
        // Colour and size are read up front even when the particle uses neither; size defaults to
        // 1.
        float size = (float) args.number(ctx, target, 1, "size");

        if (type == Particle.DustOptions.class) {
            // A missing or unusable colour falls back to white.
            return new Particle.DustOptions(color != null ? color : Color.WHITE, size);
        }
        if (type == Particle.DustTransition.class) {
            Color to = color(args.text(ctx, target, "to"));
            return new Particle.DustTransition(color != null ? color : Color.WHITE,
                    to != null ? to : Color.WHITE, size);
        }
        if (type == Color.class) return color != null ? color : Color.WHITE;
        if (type == BlockData.class) {
            String block = args.text(ctx, target, "block");
            try {
                return Bukkit.createBlockData(block != null ? block
                        : (ctx.blockType() != null ? ctx.blockType() : "stone"));
            } catch (IllegalArgumentException e) {
                // A resolved block text that Bukkit rejects falls back to stone instead of failing
                // the effect.
                return Bukkit.createBlockData("stone");
            }
        }
        if (type == ItemStack.class) {
            String item = args.text(ctx, target, "item");
            try {
                // Items come from the plugin's item library, with stone when no item is named.
                return me.evsalix.catamines.CataMines.getInstance().getItemLibrary()
                        .create(item != null ? item : "stone");
            } catch (IllegalArgumentException e) {
                // An item text the library rejects falls back to a plain stone item.
                return new ItemStack(org.bukkit.Material.STONE);
            }
        }
        // Float and Integer data particles get a zero value because no argument sets them.
        if (type == Float.class) return 0f;
        if (type == Integer.class) return 0;
        return null;
    }

    /** A colour such as #ff8800, with or without the leading #. Unusable text returns null rather than black. */
    @org.jetbrains.annotations.Nullable
    private static Color color(@org.jetbrains.annotations.Nullable String value) {
        if (value == null) return null;
        // "#FF8800" and "ff8800" both give 0xFF8800.
        String hex = value.trim().startsWith("#") ? value.trim().substring(1) : value.trim();
        // Exactly six hex digits are required, so a short form such as "fff" returns null.
        if (!hex.matches("[0-9a-fA-F]{6}")) return null;
        return Color.fromRGB(Integer.parseInt(hex, 16));
    }

    private static boolean placeholder(String value) {
        // Any text containing < or % counts as a placeholder and is left for run time.
        return value.contains("<") || value.contains("%");
    }

    private static void requireBoolean(Args args, String name) {
        String value = args.raw(name);
        // A missing value passes; only present text that isn't true or false in any case fails.
        if (value != null && !value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException("'" + name + "' must be true or false");
        }
    }
}
