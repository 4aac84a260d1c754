/*
 * Prints a MineDefinition as mines/<name>.yml text, mirroring MineReader key for key so that
 * reading the text back gives an equal definition. The tree is built from LinkedHashMaps in the
 * reader's key order and dumped in block style. Values equal to the reader's defaults are left
 * out, so written files stay short.
 */
package me.evsalix.catamines.model.yaml;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.evsalix.catamines.model.BlockEntry;
import me.evsalix.catamines.model.BlocksLeft;
import me.evsalix.catamines.model.Drops;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.MineSettings;
import me.evsalix.catamines.model.RegionDefinition;
import me.evsalix.catamines.model.RollMode;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.model.Triggers;
import me.evsalix.catamines.model.Variant;

import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Turns a {@link MineDefinition} into the YAML text {@link MineReader#read} accepts.
 */
public final class MineWriter {

    private MineWriter() {
    }

    /** The mine file text for {@code mine}. */
    public static String write(MineDefinition mine) {
        // The tree is a LinkedHashMap, so SnakeYAML prints keys in the order they are put here.
        // Moving a put changes where that key appears in the written file.
        Map<String, Object> map = new LinkedHashMap<>();
        // The version written is always the constant, never a value taken from the definition.
        map.put("format-version", MineDefinition.FORMAT_VERSION);
        map.put("name", mine.name());
        map.put("display-name", mine.displayName());
        putIf(map, "icon", mine.icon());
        Map<String, Object> regions = new LinkedHashMap<>();
        // Each region becomes a nested map from region(), in the iteration order of
        // mine.regions().
        mine.regions().forEach((name, region) -> regions.put(name, region(region)));
        map.put("regions", regions);
        Map<String, Object> variants = new LinkedHashMap<>();
        mine.variants().forEach((name, variant) -> variants.put(name, variant(variant)));
        map.put("variants", variants);
        // A mine rolling WEIGHTED gets no variants-roll key. The text comes from RollMode's
        // toString(), not from name(), so it is not put through name().
        if (!mine.variantsRoll().equals(RollMode.WEIGHTED)) {
            map.put("variants-roll", mine.variantsRoll().toString());
        }
        // The reset section is filled first and attached only when timer or remaining is set. A
        // mine with neither gets no reset key, not an empty map.
        Map<String, Object> reset = new LinkedHashMap<>();
        if (mine.reset().timer() != null) {
            reset.put("timer", Durations.format(mine.reset().timer()));
        }
        if (mine.reset().remaining() != null) {
            reset.put("remaining", blocksLeft(mine.reset().remaining()));
        }
        if (!reset.isEmpty()) {
            map.put("reset", reset);
        }
        // Trigger keys go straight into the top-level map, after reset and before settings, not
        // under their own section.
        triggers(map, mine.triggers());
        Map<String, Object> settings = settings(mine.settings());
        if (!settings.isEmpty()) {
            map.put("settings", settings);
        }
        DumperOptions options = new DumperOptions();
        // BLOCK style prints nested maps and lists on their own indented lines. NumberListsInline
        // overrides this only for lists of numbers.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndicatorIndent(2);
        // With an indicator indent of 2 and indentWithIndicator, list dashes sit two spaces in
        // from their parent key, not flush with it.
        options.setIndentWithIndicator(true);
        options.setWidth(200);
        // The same options go to the Representer and to the Yaml. The Representer's copy is the
        // one that supplies the default flow style that representSequence receives.
        return new Yaml(new NumberListsInline(options), options).dump(map);
    }

    /** Writes lists of numbers, such as [x, y, z] corners, on one line. */
    private static final class NumberListsInline extends Representer {
        NumberListsInline(DumperOptions options) {
            super(options);
        }

        @Override
        protected Node representSequence(Tag tag, Iterable<?> sequence, DumperOptions.FlowStyle flowStyle) {
            // A list counts as numbers only when every element is a Number. An empty list passes
            // allMatch and so prints as []. Iterables that aren't Lists keep the style they came
            // with.
            boolean numbers = sequence instanceof List<?> list && list.stream().allMatch(Number.class::isInstance);
            return super.representSequence(tag, sequence, numbers ? DumperOptions.FlowStyle.FLOW : flowStyle);
        }
    }

    /** A percentage as text, whole values without a fraction: 25.0 gives "25%", 12.5 "12.5%". */
    public static String percent(double value) {
        // Goes through number(), so 25.0 becomes the Integer 25 and prints as "25%", while 12.5
        // stays a Double and prints "12.5%".
        return number(value) + "%";
    }

    private static Map<String, Object> region(RegionDefinition region) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", region.type());
        map.put("world", region.world());
        // The switch has no default, so it must name every RegionDefinition kind for the code to
        // compile. A new kind has to be handled here.
        switch (region) {
            case RegionDefinition.Cuboid c -> {
                map.put("min", vec3(c.min()));
                map.put("max", vec3(c.max()));
            }
            case RegionDefinition.Poly2d p -> {
                // Each corner is written as an [x, z] pair, and the height comes from min-y and
                // max-y. Each pair is a list of numbers, so it prints inline, for example [10,
                // -4].
                map.put("points", p.points().stream().map(v -> List.of(v.x(), v.z())).toList());
                map.put("min-y", p.minY());
                map.put("max-y", p.maxY());
            }
            case RegionDefinition.Ellipsoid e -> {
                map.put("center", vec3(e.center()));
                // The radius parts are doubles run through number(): 5.0 is written 5, while 2.5
                // stays 2.5. The cylinder below writes only x and z.
                map.put("radius", List.of(number(e.radius().x()), number(e.radius().y()), number(e.radius().z())));
            }
            case RegionDefinition.Cylinder c -> {
                map.put("center", vec3(c.center()));
                map.put("radius", List.of(number(c.radius().x()), number(c.radius().z())));
                map.put("min-y", c.minY());
                map.put("max-y", c.maxY());
            }
            // The outer list holds lists, not numbers, so it stays in block style while each [x,
            // y, z] corner prints inline.
            case RegionDefinition.Convex c -> map.put("points", c.points().stream().map(MineWriter::vec3).toList());
            case RegionDefinition.Schematic s -> {
                map.put("file", s.file());
                map.put("origin", vec3(s.origin()));
                map.put("rotate", s.rotate());
            }
        }
        return map;
    }

    private static List<Integer> vec3(RegionDefinition.Vec3 v) {
        return List.of(v.x(), v.y(), v.z());
    }

    private static Map<String, Object> variant(Variant variant) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Weight is always written, even when it equals a default.
        map.put("weight", number(variant.weight()));
        putIf(map, "icon", variant.icon());
        map.put("steps", variant.steps().stream().map(MineWriter::step).toList());
        // The default here is ALL, unlike the WEIGHTED default for variants-roll, so the two
        // checks differ on purpose.
        if (!variant.stepsRoll().equals(RollMode.ALL)) {
            map.put("steps-roll", variant.stepsRoll().toString());
        }
        triggers(map, variant.triggers());
        return map;
    }

    private static Map<String, Object> step(Step step) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("fill", step.region());
        // This is an exact double comparison. Any chance that differs at all from the default,
        // even by rounding, is written.
        if (step.chance() != Step.DEFAULT_CHANCE) {
            map.put("chance", number(step.chance()));
        }
        // Schematic content has no key: the reader takes it from the schematic region.
        switch (step.content()) {
            case Step.Blocks blocks -> map.put("blocks", blocks.entries().stream().map(MineWriter::block).toList());
            case Step.Pattern pattern -> map.put("pattern", pattern.pattern());
            case Step.Schematic ignored -> {
            }
        }
        // Enum values go through name(), so the text matches what the reader's choice() takes.
        if (step.refill() != Step.Refill.ALL) {
            map.put("refill", name(step.refill()));
        }
        triggers(map, step.triggers());
        return map;
    }

    private static Map<String, Object> block(BlockEntry entry) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("block", entry.block());
        map.put("weight", number(entry.weight()));
        Drops drops = entry.drops();
        // The plain-list form needs all three conditions. For example, replace set, roll EACH and
        // no items fails the last one and falls through to the section form.
        if (drops.replace() && drops.roll().equals(RollMode.EACH) && !drops.items().isEmpty()) {
            // The short form: a plain list means replace with each item rolled alone.
            map.put("drops", drops.items().stream().map(MineWriter::dropItem).toList());
        } else if (!drops.equals(Drops.NONE)) {
            Map<String, Object> section = new LinkedHashMap<>();
            // In the section form replace is always written, because the section only appears when
            // drops differ from NONE.
            section.put("replace", drops.replace());
            if (!drops.roll().equals(RollMode.EACH)) {
                section.put("roll", drops.roll().toString());
            }
            if (!drops.items().isEmpty()) {
                section.put("items", drops.items().stream().map(MineWriter::dropItem).toList());
            }
            map.put("drops", section);
        }
        if (entry.matchBy() != BlockEntry.MatchBy.TYPE) {
            map.put("match-by", name(entry.matchBy()));
        }
        if (entry.hardness() != BlockEntry.DEFAULT_HARDNESS) {
            map.put("hardness", number(entry.hardness()));
        }
        if (entry.hits() != BlockEntry.DEFAULT_HITS) {
            map.put("hits", entry.hits());
        }
        triggers(map, entry.triggers());
        return map;
    }

    /** A plain item as just its name, anything else as a section. */
    private static Object dropItem(Drops.Item item) {
        // get must return a list here, possibly empty, since isEmpty and stream are called on it
        // without a null check.
        List<Triggers.Rule> onDrop = item.triggers().get("drop");
        // Only an item with amount 1, the default chance, no fortune, no conditions and no on-drop
        // rules shrinks to its bare name. A blank name keeps the section form, so the item key
        // stays explicit.
        if (item.min() == 1 && item.max() == 1 && item.chance() == Drops.Item.DEFAULT_CHANCE && !item.fortune()
                && item.conditions().isEmpty() && onDrop.isEmpty() && !item.item().isBlank()) {
            return item.item();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("item", item.item());
        // Equal bounds write one number. Otherwise the range is written as text, for example min 2
        // and max 5 gives "2-5".
        map.put("amount", item.min() == item.max() ? (Object) item.min() : item.min() + "-" + item.max());
        if (item.chance() != Drops.Item.DEFAULT_CHANCE) {
            map.put("chance", number(item.chance()));
        }
        if (item.fortune()) {
            map.put("fortune", true);
        }
        if (!item.conditions().isEmpty()) {
            map.put("if", item.conditions());
        }
        if (!onDrop.isEmpty()) {
            map.put("on-drop", onDrop.stream().map(MineWriter::rule).toList());
        }
        return map;
    }

    /** Adds one on-&lt;trigger&gt; key per configured trigger. */
    private static void triggers(Map<String, Object> map, Triggers triggers) {
        // A trigger named x becomes the key "on-x". Rules keep their list order.
        triggers.rules().forEach((trigger, rules) ->
                map.put("on-" + trigger, rules.stream().map(MineWriter::rule).toList()));
    }

    /** A shorthand rule that still is a single bare action is written as just that line. */
    private static Object rule(Triggers.Rule rule) {
        // Every extra field must be unset, or the bare string would lose it on reading back. A
        // rule not marked shorthand keeps its full map even with a single action.
        if (rule.shorthand() && rule.match() == null && rule.conditions().isEmpty() && rule.actions().size() == 1
                && rule.elseActions().isEmpty() && !rule.isFinal() && rule.at().isEmpty() && rule.atLeft().isEmpty()
                && rule.every() == null && rule.cooldown() == null) {
            return rule.actions().getFirst();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        putIf(map, "match", rule.match());
        if (!rule.at().isEmpty()) {
            // One key carries either the time list or the blocks-left list. When at is non-empty,
            // atLeft is not looked at.
            map.put("at", durations(rule.at()));
        } else if (!rule.atLeft().isEmpty()) {
            map.put("at", rule.atLeft().stream().map(MineWriter::blocksLeft).toList());
        }
        if (rule.every() != null) {
            map.put("every", Durations.format(rule.every()));
        }
        if (!rule.conditions().isEmpty()) {
            map.put("if", rule.conditions());
        }
        // The do key is always written, even when the action list is empty.
        map.put("do", rule.actions());
        if (!rule.elseActions().isEmpty()) {
            map.put("else", rule.elseActions());
        }
        if (rule.isFinal()) {
            map.put("final", true);
        }
        if (rule.cooldown() != null) {
            map.put("cooldown", Durations.format(rule.cooldown()));
        }
        return map;
    }

    /** Every set field under its key; unset (null) fields are left out. */
    private static Map<String, Object> settings(MineSettings s) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (s.resetTeleport() != null) {
            map.put("reset-teleport", name(s.resetTeleport()));
        }
        MineSettings.Position p = s.resetTeleportLocation();
        if (p != null) {
            Map<String, Object> location = new LinkedHashMap<>();
            location.put("world", p.world());
            // The coordinates and angles go through number(), so a y of 64.0 is written 64 while
            // 64.5 stays as it is.
            location.put("x", number(p.x()));
            location.put("y", number(p.y()));
            location.put("z", number(p.z()));
            location.put("yaw", number(p.yaw()));
            location.put("pitch", number(p.pitch()));
            map.put("reset-teleport-location", location);
        }
        if (s.dropsTo() != null) {
            map.put("drops-to", name(s.dropsTo()));
        }
        putIf(map, "warnings", s.warnings());
        // An empty list is treated like an unset one, so both write no warning-times key.
        if (s.warningTimes() != null && !s.warningTimes().isEmpty()) {
            map.put("warning-times", durations(s.warningTimes()));
        }
        putIf(map, "reset-message", s.resetMessage());
        if (s.broadcastDistance() != null) {
            map.put("broadcast-distance", number(s.broadcastDistance()));
        }
        putIf(map, "warning-text", s.warningText());
        putIf(map, "reset-text", s.resetText());
        if (s.countdown() != null) {
            map.put("countdown", name(s.countdown()));
        }
        putIf(map, "countdown-text", s.countdownText());
        putIf(map, "break-requires", s.breakRequires());
        putIf(map, "break-denied", s.breakDenied());
        if (s.hitDisplay() != null) {
            map.put("hit-display", name(s.hitDisplay()));
        }
        putIf(map, "hit-text", s.hitText());
        return map;
    }

    private static void putIf(Map<String, Object> map, String key, @Nullable Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private static List<String> durations(List<Duration> times) {
        return times.stream().map(Durations::format).toList();
    }

    /** Percentages as "25%" text, block counts as plain numbers. */
    private static Object blocksLeft(BlocksLeft left) {
        // The (long) cast makes the block count an integer value, so it never carries a fraction
        // in the file.
        return left.percent() ? left.toString() : (Object) (long) left.amount();
    }

    /** An enum constant the way the reader's choice() matches it: SOME_VALUE as "some-value". */
    private static String name(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** Whole values as integers, so 5.0 is written as 5. */
    private static Object number(double value) {
        // Only whole values inside int range become Integers. 5.0 becomes 5 and -3.0 becomes -3.
        // 3.0E10 is whole but too large, so it stays a Double rather than being clamped by the int
        // cast. NaN fails the rint check and infinity fails the bound, so both stay Doubles.
        return value == Math.rint(value) && Math.abs(value) < Integer.MAX_VALUE ? (Object) (int) value : value;
    }
}
