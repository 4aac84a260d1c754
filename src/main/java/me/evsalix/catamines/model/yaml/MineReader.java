/*
 * Parses YAML text for mine files, the mine-defaults section of config.yml and rules.yml into
 * model objects, collecting every problem it finds instead of stopping at the first. Each public
 * entry point loads the text with SnakeYAML's SafeConstructor, creates a fresh reader, and walks
 * the loaded tree top-down through private helpers. Each helper records "path: message" problems
 * in the reader's shared list and returns null when its part can't be built. Helpers keep reading
 * sibling parts after a failure, so one run reports as much as possible. The entry point throws
 * MineFormatException with the whole list whenever any problem was recorded, so a half-valid
 * result is never returned.
 */
package me.evsalix.catamines.model.yaml;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.evsalix.catamines.model.BlockEntry;
import me.evsalix.catamines.model.BlocksLeft;
import me.evsalix.catamines.model.Drops;
import me.evsalix.catamines.model.LibraryRule;
import me.evsalix.catamines.model.MineDefaults;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.MineSettings;
import me.evsalix.catamines.model.RegionDefinition;
import me.evsalix.catamines.model.ResetConditions;
import me.evsalix.catamines.model.RollMode;
import me.evsalix.catamines.model.Step;
import me.evsalix.catamines.model.Triggers;
import me.evsalix.catamines.model.Variant;

import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Turns a mines/&lt;name&gt;.yml document into a {@link MineDefinition}, or a clear list of
 * problems. Tolerant of YAML bools and numbers used as ids (12 → "12", yes → "true").
 * Percent patterns are converted to block lists at parse time where possible.
 */
public final class MineReader {

    /**
     * Checks mine names and the entry names inside the regions and variants sections (see
     * namedMap). Letters may be upper or lower case, unlike library rule names.
     */
    public static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]+");

    /**
     * Top-level keys allowed in a mine file. on-* trigger keys don't need to be listed because
     * mine() calls checkKeys with allowTriggers set to true.
     */
    private static final Set<String> MINE_KEYS = Set.of(
            "format-version", "name", "display-name", "icon", "regions", "variants", "variants-roll",
            "reset", "settings");
    /**
     * Variant keys. Triggers are accepted here as well, because variant() also allows on-* keys.
     */
    private static final Set<String> VARIANT_KEYS = Set.of("weight", "icon", "steps", "steps-roll");
    /**
     * Step keys. Both refill and replace are listed because step() still reads replace as the old
     * name of refill.
     */
    private static final Set<String> STEP_KEYS = Set.of(
            "fill", "blocks", "pattern", "chance", "refill", "replace");
    /**
     * Block entry keys. Both weight and its old name chance are listed, and on-* triggers are
     * allowed too.
     */
    private static final Set<String> BLOCK_KEYS = Set.of(
            "block", "weight", "chance", "drops", "match-by", "hardness", "hits");
    /**
     * Keys of the long form of a drops section. This section is checked without trigger keys.
     */
    private static final Set<String> DROPS_KEYS = Set.of("replace", "roll", "items");
    /**
     * on-drop is listed explicitly because dropItem checks keys with allowTriggers set to false,
     * so a generic on-* key would count as unknown here.
     */
    private static final Set<String> DROP_KEYS = Set.of("item", "amount", "chance", "fortune", "if", "on-drop");
    /**
     * One to five digits, optionally followed by a dash and another one to five digits, with
     * spaces allowed around the dash. For example "1 - 3" gives groups "1" and "3", and "2" gives
     * group 2 as null. The five-digit cap keeps Integer.parseInt in range.
     */
    private static final Pattern AMOUNT = Pattern.compile("(\\d{1,5})(?:\\s*-\\s*(\\d{1,5}))?");
    /**
     * Keys of a rule section. Which of at, every and match are actually allowed depends on the
     * trigger's timing and is checked in rule().
     */
    private static final Set<String> RULE_KEYS = Set.of("match", "if", "do", "else", "final", "at", "every", "cooldown");
    /**
     * remaining-below is accepted as an alternative spelling of remaining.
     */
    private static final Set<String> RESET_KEYS = Set.of("timer", "remaining", "remaining-below");
    /**
     * Includes the legacy actionbar and actionbar-text keys, so that settings() can read them or
     * report them with a migration message instead of "unknown key".
     */
    private static final Set<String> SETTINGS_KEYS = Set.of(
            "reset-teleport", "reset-teleport-location", "drops-to", "warnings", "warning-times",
            "reset-message", "broadcast-distance", "warning-text", "reset-text",
            "countdown", "countdown-text", "actionbar", "actionbar-text",
            "break-requires", "break-denied", "hit-display", "hit-text");

    /**
     * Shared by every helper of one reader. Each public call creates its own reader, so problems
     * from one document never leak into another.
     */
    private final List<String> problems = new ArrayList<>();

    /**
     * Readers are only created inside the static entry points, which own the problem list for a
     * single parse.
     */
    private MineReader() {
    }

    /** @param fileName null when there is no file; the name: field alone is then trusted. */
    public static MineDefinition read(String yaml, @Nullable String fileName) throws MineFormatException {
        // Label used in exception messages: the file name with .yml added, or a placeholder when
        // the text didn't come from a file.
        String source = fileName == null ? "<mine>" : fileName + ".yml";
        Object root;
        try {
            // SafeConstructor limits the tree to standard YAML types (maps, lists, strings,
            // numbers, booleans, null), which the helpers tell apart with instanceof. An empty
            // document loads as null, which map() later reports as "file: is empty".
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(yaml);
        } catch (YAMLException e) {
            throw new MineFormatException(source, List.of("invalid YAML: " + e.getMessage()));
        }
        MineReader reader = new MineReader();
        // mine() fills reader.problems as it goes. Both the problem list and a null result are
        // checked before the definition is returned.
        MineDefinition mine = reader.mine(root, fileName);
        if (!reader.problems.isEmpty() || mine == null) {
            throw new MineFormatException(source, reader.problems);
        }
        return mine;
    }

    /**
     * Reads the mine-defaults section of config.yml (missing = inherit nothing). Its triggers
     * use mine-level scope.
     */
    public static MineDefaults readDefaults(String configYaml) throws MineFormatException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(configYaml);
        } catch (YAMLException e) {
            throw new MineFormatException("config.yml", List.of("invalid YAML: " + e.getMessage()));
        }
        // A root that isn't a section, or a missing or null mine-defaults key, means there is
        // nothing to inherit rather than an error.
        if (!(root instanceof Map<?, ?> config) || config.get("mine-defaults") == null) {
            return MineDefaults.NONE;
        }
        MineReader reader = new MineReader();
        // The path prefix makes messages read like "mine-defaults.settings.countdown: ...".
        MineDefaults defaults = reader.defaults(config.get("mine-defaults"), "mine-defaults");
        if (!reader.problems.isEmpty() || defaults == null) {
            throw new MineFormatException("config.yml", reader.problems);
        }
        return defaults;
    }

    /**
     * Library rule names and parameter names must be lower case, unlike mine names, which use
     * NAME.
     */
    private static final Pattern LIBRARY_NAME = Pattern.compile("[a-z0-9_-]+");
    /**
     * Finds placeholders such as <param.amount> in condition and action lines. Group 1 is the
     * parameter name as written.
     */
    private static final Pattern PARAM_USE = Pattern.compile("<param\\.([A-Za-z0-9_-]+)>");

    /**
     * Reads rules.yml (empty document = empty library). Each entry is a single rule body and may
     * declare parameters as `params: [a, b]` or `params: {a: default}` (sections only, scalars
     * can't take parameters); `params` is taken out before the rule is read. Problems anywhere
     * reject the whole library.
     */
    public static Map<String, LibraryRule> readLibrary(String yaml) throws MineFormatException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(yaml);
        } catch (YAMLException e) {
            throw new MineFormatException("rules.yml", List.of("invalid YAML: " + e.getMessage()));
        }
        Map<String, LibraryRule> rules = new LinkedHashMap<>();
        // An empty rules.yml yields an empty library; an empty mine file, by contrast, is reported
        // as a problem.
        if (root == null) {
            return rules;
        }
        MineReader reader = new MineReader();
        // A non-section root is reported as "file: must be a section with keys" and leaves map
        // null. The problem list then makes the method throw below.
        Map<String, Object> map = reader.map(root, "");
        if (map != null) {
            // Each rule is read on its own, and failed rules are simply left out of the map. Their
            // problems still cause the throw afterwards. The LinkedHashMap keeps the file order.
            map.forEach((name, value) -> {
                LibraryRule rule = reader.libraryRule(name, value);
                if (rule != null) {
                    rules.put(name, rule);
                }
            });
        }
        if (!reader.problems.isEmpty()) {
            throw new MineFormatException("rules.yml", reader.problems);
        }
        return rules;
    }

    private @Nullable LibraryRule libraryRule(String name, Object value) {
        if (!LIBRARY_NAME.matcher(name).matches()) {
            problem(name, "rule names may only use a-z, 0-9, _ and -");
            return null;
        }
        // Snapshot of the problem count, so that only problems raised while reading this rule
        // decide whether it is kept.
        int before = problems.size();
        Map<String, @Nullable String> params = new LinkedHashMap<>();
        Object ruleValue = value;
        // Only a section value can declare params. List and string values go straight to the rule
        // reader with no parameters.
        if (value instanceof Map<?, ?> m && m.containsKey("params")) {
            Object raw = m.get("params");
            if (raw instanceof List<?> list) {
                for (Object param : list) {
                    // List form: every parameter is declared with no default, stored as null.
                    params.put(String.valueOf(param), null);
                }
            } else if (raw instanceof Map<?, ?> defaults) {
                // Section form: a Double default goes through number(), so 5.0 is stored as "5"
                // and 2.5 as "2.5". Other values use String.valueOf, so true becomes "true". A
                // null default is stored as null, the same as in the list form.
                defaults.forEach((param, def) -> params.put(String.valueOf(param),
                        def == null ? null : def instanceof Double d ? number(d) : String.valueOf(def)));
            } else {
                problem(name + ".params", "must be a list of names or a section of name: default");
            }
            for (String param : params.keySet()) {
                if (!LIBRARY_NAME.matcher(param).matches()) {
                    problem(name + ".params." + param, "parameter names may only use a-z, 0-9, _ and -");
                } else if (List.of("r", "rule", "repeat", "every").contains(param)) {
                    problem(name + ".params." + param, "is taken by rule{...} itself");
                }
            }
            // Works on a copy, so the loaded map is left as it is and rule() doesn't report params
            // as an unknown key.
            Map<Object, Object> rest = new LinkedHashMap<>(m);
            rest.remove("params");
            ruleValue = rest;
        }
        if (ruleValue instanceof List) {
            // A bare action list is {do: [...]}.
            ruleValue = Map.of("do", ruleValue);
        }
        // Reported here because rule()'s own match check only fires when the trigger name resolves
        // to a known kind.
        if (ruleValue instanceof Map<?, ?> m && m.containsKey("match")) {
            problem(name + ".match", "only works in mine files");
        }
        // "library" stands in as the trigger name. rule() looks it up with Triggers.kind and falls
        // back to timing NONE if the name is unknown.
        Triggers.Rule rule = rule(ruleValue, name, "library");
        // The placeholder check runs only on a rule that was read without problems. It covers
        // conditions, actions and else-actions.
        if (rule != null && problems.size() <= before) {
            List<String> lines = new ArrayList<>(rule.conditions());
            lines.addAll(rule.actions());
            lines.addAll(rule.elseActions());
            for (String line : lines) {
                Matcher used = PARAM_USE.matcher(line);
                while (used.find()) {
                    // Lower-cased because declared names can only be lower case. For example
                    // <param.Amount> is checked against "amount".
                    String param = used.group(1).toLowerCase(Locale.ROOT);
                    if (!params.containsKey(param)) {
                        // The hint depends on what was declared. With no params at all,
                        // <param.amount> suggests "(add params: [ amount ])". Otherwise the
                        // message lists the declared names, for example "(min, max)".
                        problem(name, "uses <param." + param + "> but has no parameter '" + param + "'"
                                + (params.isEmpty() ? " (add params: [ " + param + " ])"
                                : " (" + String.join(", ", params.keySet()) + ")"));
                    }
                }
            }
            // The placeholder loop may have added problems, so the count is checked again before
            // the rule is accepted.
            return problems.size() > before ? null : new LibraryRule(name, params, rule);
        }
        return null;
    }

    /**
     * Formats whole doubles without a fraction. For example 5.0 → "5" because rint(5.0) equals
     * 5.0, while 2.5 → "2.5".
     */
    private static String number(double d) {
        return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
    }

    /**
     * Mine-level defaults: only settings and on-* triggers are allowed. Triggers are read even
     * when settings fail, so their problems are reported in the same run. The result is null only
     * when the section or its settings couldn't be read; other problems surface through
     * readDefaults' problem check.
     */
    private @Nullable MineDefaults defaults(Object value, String path) {
        Map<String, Object> map = map(value, path);
        if (map == null) {
            return null;
        }
        checkKeys(map, path, Set.of("settings"), true);
        Triggers triggers = triggers(map, path, Triggers.Level.MINE);
        MineSettings settings = map.containsKey("settings")
                ? settings(map.get("settings"), path + ".settings") : MineSettings.NONE;
        return settings == null ? null : new MineDefaults(settings, triggers);
    }

    private @Nullable MineDefinition mine(Object root, @Nullable String fileName) {
        Map<String, Object> map = map(root, "");
        if (map == null) {
            return null;
        }
        checkKeys(map, "", MINE_KEYS, true);
        // A null default makes integer() report a missing key, so format-version is required. A
        // present value must be a whole number.
        Integer version = integer(map, "format-version", "", null);
        // Only version 1 is accepted. A higher number gets a "newer CataMines" message, and 0 or a
        // negative number gets "unsupported version".
        if (version != null && version != MineDefinition.FORMAT_VERSION) {
            problem("format-version", version > MineDefinition.FORMAT_VERSION
                    ? "made by a newer CataMines (version " + version + ", this one reads 1)"
                    : "unsupported version " + version);
        }
        // name falls back to the file name, so a file may leave it out. Without a file name, name
        // is required.
        String name = string(map, "name", "", fileName);
        if (name != null && !NAME.matcher(name).matches()) {
            problem("name", "'" + name + "' may only contain letters, numbers, - and _");
        }
        // When both the name key and the file name are given, they must match exactly, case
        // included.
        if (name != null && fileName != null && !name.equals(fileName)) {
            problem("name", "'" + name + "' doesn't match the file name '" + fileName + ".yml'");
        }
        // display-name defaults to the name. If name itself is missing, the null default makes
        // string() report display-name as required as well.
        String displayName = string(map, "display-name", "", name);
        String icon = icon(map, "");
        // Regions are read first because each step's fill is looked up in them. If regions fail to
        // parse, null is passed on, and step() skips the lookup rather than reporting every fill
        // as unknown.
        var regions = namedMap(map, "regions", "", this::region);
        var variants = namedMap(map, "variants", "",
                (value, path) -> variant(value, path, regions));
        // rollMode never returns null: a bad value is reported and the default is used.
        RollMode variantsRoll = rollMode(map, "variants-roll", "", RollMode.WEIGHTED);
        // reset is optional; when absent, ResetConditions.NONE is used.
        ResetConditions reset = map.containsKey("reset")
                ? reset(map.get("reset"), "reset") : ResetConditions.NONE;
        Triggers triggers = triggers(map, "", Triggers.Level.MINE);
        MineSettings settings = map.containsKey("settings")
                ? settings(map.get("settings"), "settings") : MineSettings.NONE;
        // icon, variantsRoll and triggers are left out of this check because those readers never
        // fail with null. Their problems are caught by read() through the problem list.
        if (name == null || displayName == null || regions == null || variants == null
                || reset == null || settings == null) {
            return null;
        }
        return new MineDefinition(name, displayName, regions, variants, variantsRoll,
                reset, triggers, settings, icon);
    }

    /**
     * Every setting is optional, and a field stays null when its key is absent. The result is null
     * if any given value was unusable or any problem was raised while reading this section.
     */
    private @Nullable MineSettings settings(Object value, String path) {
        Map<String, Object> map = map(value, path);
        if (map == null) {
            return null;
        }
        int before = problemCount();
        checkKeys(map, path, SETTINGS_KEYS, false);
        // failed catches readers that returned null. Readers whose failures aren't tracked here
        // (position, optionalBool, string) are caught by the problem count at the end.
        boolean failed = false; // a value was given but couldn't be read

        MineSettings.ResetTeleport resetTeleport = null;
        if (map.containsKey("reset-teleport")) {
            // The key is known to be present, so the null default only comes back when the value
            // matched no constant.
            resetTeleport = choice(map, "reset-teleport", path, MineSettings.ResetTeleport.class, null);
            failed |= resetTeleport == null;
        }
        MineSettings.Position location = null;
        if (map.containsKey("reset-teleport-location")) {
            location = position(map.get("reset-teleport-location"), path + ".reset-teleport-location");
        }
        MineSettings.DropsTo dropsTo = null;
        if (map.containsKey("drops-to")) {
            dropsTo = choice(map, "drops-to", path, MineSettings.DropsTo.class, null);
            failed |= dropsTo == null;
        }
        Boolean warnings = optionalBool(map, "warnings", path);
        Boolean resetMessage = optionalBool(map, "reset-message", path);

        MineSettings.Countdown countdown = null;
        if (map.containsKey("countdown")) {
            countdown = choice(map, "countdown", path, MineSettings.Countdown.class, null);
            failed |= countdown == null;
        }
        // The old section form of actionbar is refused with a message saying where each of its
        // parts moved.
        Object oldActionbarMap = map.get("actionbar");
        if (oldActionbarMap instanceof Map) {
            problem(path + ".actionbar",
                    "is now countdown: actionbar; the text goes in countdown-text and the distance in broadcast-distance");
        } else if (map.containsKey("actionbar")) {
            if (map.containsKey("countdown")) {
                problem(path + ".actionbar", "is the old name of countdown; keep only countdown");
            }
            // A section value is not reported by optionalBool; that case was handled just above.
            Boolean on = optionalBool(map, "actionbar", path);
            if (on != null && countdown == null) {
                // actionbar: true becomes countdown ACTIONBAR, and false becomes NONE. This
                // applies only when countdown didn't already supply a value.
                countdown = on ? MineSettings.Countdown.ACTIONBAR : MineSettings.Countdown.NONE;
            }
        }

        List<Duration> warningTimes = null;
        if (map.containsKey("warning-times")) {
            warningTimes = durations(map.get("warning-times"), path + ".warning-times");
            failed |= warningTimes == null;
        }
        Double broadcastDistance = null;
        if (map.containsKey("broadcast-distance")) {
            // The key is present, so a null result means the value was not a number, and that was
            // already reported.
            broadcastDistance = number(map, "broadcast-distance", path, null);
            // A negative distance is reported but still assigned. The problem count makes the
            // method return null.
            if (broadcastDistance != null && broadcastDistance < 0) {
                problem(path + ".broadcast-distance", "must be 0 or more");
            }
            failed |= broadcastDistance == null;
        }
        // string() also accepts numbers and booleans here, so warning-text: 5 is read as "5".
        String warningText = map.containsKey("warning-text")
                ? string(map, "warning-text", path, null) : null;
        String resetText = map.containsKey("reset-text")
                ? string(map, "reset-text", path, null) : null;
        String countdownText = map.containsKey("countdown-text")
                ? string(map, "countdown-text", path, null) : null;
        // The old actionbar-text is used as countdown-text only when countdown-text is absent.
        // When both are given, it is reported instead.
        if (map.containsKey("actionbar-text")) {
            if (map.containsKey("countdown-text")) {
                problem(path + ".actionbar-text",
                        "is the old name of countdown-text; keep only countdown-text");
            } else {
                countdownText = string(map, "actionbar-text", path, null);
            }
        }

        List<String> breakRequires = null;
        if (map.containsKey("break-requires")) {
            // An empty list means no requirements. A single string becomes a one-line list, and
            // each list entry must be a non-empty line.
            breakRequires = (map.get("break-requires") instanceof List<?> l && l.isEmpty())
                    ? List.of() // explicitly no requirements
                    : lines(map.get("break-requires"), path + ".break-requires");
            failed |= breakRequires == null;
        }
        String breakDenied = map.containsKey("break-denied")
                ? string(map, "break-denied", path, null) : null;
        MineSettings.HitDisplay hitDisplay = null;
        if (map.containsKey("hit-display")) {
            hitDisplay = choice(map, "hit-display", path, MineSettings.HitDisplay.class, null);
            failed |= hitDisplay == null;
        }
        String hitText = map.containsKey("hit-text")
                ? string(map, "hit-text", path, null) : null;

        // Both checks are needed: failed covers readers that returned null, and the count covers
        // problems such as a negative distance, where a value was still assigned.
        if (failed || problemCount() > before) {
            return null;
        }
        return new MineSettings(resetTeleport, location, dropsTo, breakRequires, breakDenied,
                warnings, warningTimes, resetMessage, countdown, broadcastDistance,
                warningText, resetText, countdownText, hitDisplay, hitText);
    }

    /**
     * Returns null both when the key is absent and when the value is unusable. A section value is
     * left unreported so that settings() can give its own message for the old actionbar form.
     */
    private @Nullable Boolean optionalBool(Map<String, Object> map, String key, String path) {
        if (!map.containsKey(key)) {
            return null;
        }
        if (map.get(key) instanceof Boolean b) {
            return b;
        }
        if (!(map.get(key) instanceof Map)) {
            problem(join(path, key), "must be true or false");
        }
        return null;
    }

    private int problemCount() {
        return problems.size();
    }

    /**
     * world, x, y and z are required, while yaw and pitch default to 0. Decimals are allowed
     * everywhere, and yaw and pitch are narrowed to float.
     */
    private @Nullable MineSettings.Position position(Object value, String path) {
        Map<String, Object> map = map(value, path);
        if (map == null) {
            return null;
        }
        checkKeys(map, path, Set.of("world", "x", "y", "z", "yaw", "pitch"), false);
        String world = string(map, "world", path, null);
        Double x = number(map, "x", path, null);
        Double y = number(map, "y", path, null);
        Double z = number(map, "z", path, null);
        Double yaw = number(map, "yaw", path, 0.0);
        Double pitch = number(map, "pitch", path, 0.0);
        if (world == null || x == null || y == null || z == null || yaw == null || pitch == null) {
            return null;
        }
        return new MineSettings.Position(world, x, y, z, yaw.floatValue(), pitch.floatValue());
    }

    /**
     * Matches enum constants by name with underscores turned into dashes, ignoring case. For
     * example a constant SOME_VALUE matches "some-value" or "Some-Value" but not "some_value".
     * Non-string values are compared through String.valueOf, so true is compared as "true".
     */
    private <E extends Enum<E>> @Nullable E choice(Map<String, Object> map, String key, String path,
                                                   Class<E> type, E def) {
        if (!map.containsKey(key)) {
            return def;
        }
        String raw = String.valueOf(map.get(key));
        for (E value : type.getEnumConstants()) {
            if (value.name().replace('_', '-').equalsIgnoreCase(raw)) {
                return value;
            }
        }
        // Builds the accepted spellings for the message, in lower case with dashes, in declaration
        // order.
        List<String> names = Arrays.stream(type.getEnumConstants())
                .map(e -> e.name().toLowerCase(Locale.ROOT).replace('_', '-')).toList();
        problem(join(path, key), "'" + raw + "' isn't one of " + String.join(", ", names));
        return null;
    }

    /**
     * type and world are required before anything else is checked. The allowed keys depend on the
     * type, so unknown keys are only reported once the type is known.
     */
    private @Nullable RegionDefinition region(Object value, String path) {
        Map<String, Object> map = map(value, path);
        if (map == null) {
            return null;
        }
        String type = string(map, "type", path, null);
        String world = string(map, "world", path, null);
        if (type == null || world == null) {
            return null;
        }
        // The type names are matched exactly and are case-sensitive.
        return switch (type) {
            case "cuboid" -> {
                checkKeys(map, path, Set.of("type", "world", "min", "max"), false);
                RegionDefinition.Vec3 min = vec3(map, "min", path);
                RegionDefinition.Vec3 max = vec3(map, "max", path);
                yield min == null || max == null ? null
                        : new RegionDefinition.Cuboid(world, min, max);
            }
            case "poly2d" -> {
                checkKeys(map, path, Set.of("type", "world", "points", "min-y", "max-y"), false);
                // Each point is [x, z] with whole numbers. min-y and max-y are both required.
                List<RegionDefinition.Vec2> points = list(map, "points", path, this::vec2);
                Integer minY = integer(map, "min-y", path, null);
                Integer maxY = integer(map, "max-y", path, null);
                // Too few points is reported, but the region is still built. The problem list
                // makes the whole read fail.
                if (points != null && points.size() < 3) {
                    problem(path + ".points", "needs at least 3 points");
                }
                yield points == null || minY == null || maxY == null ? null
                        : new RegionDefinition.Poly2d(world, points, minY, maxY);
            }
            case "ellipsoid" -> {
                checkKeys(map, path, Set.of("type", "world", "center", "radius"), false);
                RegionDefinition.Vec3 center = vec3(map, "center", path);
                // Three radii, one per axis; decimals are allowed, for example [5, 3, 5.5].
                List<Double> r = numbers(map, "radius", path, 3);
                yield center == null || r == null ? null
                        : new RegionDefinition.Ellipsoid(world, center,
                        new RegionDefinition.Radius3(r.get(0), r.get(1), r.get(2)));
            }
            case "cylinder" -> {
                checkKeys(map, path, Set.of("type", "world", "center", "radius", "min-y", "max-y"), false);
                RegionDefinition.Vec3 center = vec3(map, "center", path);
                // Two radii for the cylinder's horizontal cross-section, for example [4, 4].
                List<Double> r = numbers(map, "radius", path, 2);
                Integer minY = integer(map, "min-y", path, null);
                Integer maxY = integer(map, "max-y", path, null);
                yield center == null || r == null || minY == null || maxY == null ? null
                        : new RegionDefinition.Cylinder(world, center,
                        new RegionDefinition.Radius2(r.get(0), r.get(1)), minY, maxY);
            }
            case "convex" -> {
                checkKeys(map, path, Set.of("type", "world", "points"), false);
                // Each point is [x, y, z] with whole numbers.
                List<RegionDefinition.Vec3> points = list(map, "points", path,
                        (v, p) -> vec3(v, p));
                if (points != null && points.size() < 4) {
                    problem(path + ".points", "needs at least 4 points");
                }
                yield points == null ? null : new RegionDefinition.Convex(world, points);
            }
            case "schematic" -> {
                checkKeys(map, path, Set.of("type", "world", "file", "origin", "rotate"), false);
                String file = string(map, "file", path, null);
                RegionDefinition.Vec3 origin = vec3(map, "origin", path);
                // rotate defaults to 0 and must be a multiple of 90. floorMod brings it into
                // 0–359, so -90 becomes 270 and 450 becomes 90.
                Integer rotate = integer(map, "rotate", path, 0);
                if (rotate != null && rotate % 90 != 0) {
                    problem(path + ".rotate", "must be 0, 90, 180 or 270");
                }
                yield file == null || origin == null || rotate == null ? null
                        : new RegionDefinition.Schematic(world, file, origin,
                        Math.floorMod(rotate, 360));
            }
            // Lists the six accepted types so the message shows what is allowed.
            default -> {
                problem(path + ".type", "unknown region type '" + type
                        + "' (cuboid, poly2d, ellipsoid, cylinder, convex, schematic)");
                yield null;
            }
        };
    }

    /**
     * weight defaults to 1.0 and must be above 0. steps is a required list, and steps-roll
     * defaults to ALL. regions is passed through so each step can check its fill name.
     */
    private @Nullable Variant variant(Object value, String path,
                                      @Nullable Map<String, RegionDefinition> regions) {
        Map<String, Object> map = map(value, path);
        if (map == null) {
            return null;
        }
        checkKeys(map, path, VARIANT_KEYS, true);
        Double weight = number(map, "weight", path, Variant.DEFAULT_WEIGHT);
        if (weight != null && weight <= 0) {
            problem(path + ".weight", "must be greater than 0");
        }
        List<Step> steps = list(map, "steps", path, (v, p) -> step(v, p, regions));
        RollMode stepsRoll = rollMode(map, "steps-roll", path, RollMode.ALL);
        Triggers triggers = triggers(map, path, Triggers.Level.VARIANT);
        String icon = icon(map, path);
        // A weight of 0 or less is reported but doesn't stop the Variant from being built. The
        // recorded problem makes the read fail.
        return weight == null || steps == null ? null
                : new Variant(weight, steps, stepsRoll, triggers, icon);
    }

    /**
     * Optional. A blank value is refused, and other values are trimmed, so "  stone " becomes
     * "stone".
     */
    private @Nullable String icon(Map<String, Object> map, String path) {
        if (!map.containsKey("icon")) {
            return null;
        }
        String icon = string(map, "icon", path, null);
        if (icon != null && icon.isBlank()) {
            problem(join(path, "icon"), "is empty; leave it out for the automatic icon");
            return null;
        }
        return icon == null ? null : icon.trim();
    }

    private @Nullable Step step(Object value, String path,
                                @Nullable Map<String, RegionDefinition> regions) {
        Map<String, Object> map = map(value, path);
        if (map == null) {
            return null;
        }
        checkKeys(map, path, STEP_KEYS, true);
        // fill is required. It names an entry of the mine's regions section.
        String regionName = string(map, "fill", path, null);
        RegionDefinition region = null;
        // regions is null when the regions section failed. The lookup is then skipped to avoid a
        // second, misleading error.
        if (regionName != null && regions != null) {
            region = regions.get(regionName);
            if (region == null) {
                problem(path + ".fill", "unknown region '" + regionName
                        + "' (regions: " + String.join(", ", regions.keySet()) + ")");
            }
        }
        // A percent from 0 to 100 that defaults to 100. Here 0 is allowed, unlike a drop's chance.
        Double chance = number(map, "chance", path, Step.DEFAULT_CHANCE);
        if (chance != null && (chance < 0 || chance > 100)) {
            problem(path + ".chance", "must be between 0 and 100");
        }

        boolean hasBlocks = map.containsKey("blocks");
        boolean hasPattern = map.containsKey("pattern");
        Step.Content content = null;
        // A step that fills a schematic region and has neither blocks nor pattern takes its
        // content from the schematic. If blocks or pattern is given, it is read as usual.
        if (region instanceof RegionDefinition.Schematic && !hasBlocks && !hasPattern) {
            // The content comes from the schematic file itself.
            content = new Step.Schematic();
        } else if (hasBlocks == hasPattern) {
            problem(path, hasBlocks ? "has both blocks and pattern, use one" : "needs blocks or pattern");
        } else if (hasBlocks) {
            List<BlockEntry> entries = list(map, "blocks", path, this::blockEntry);
            content = entries == null ? null : new Step.Blocks(entries);
        } else {
            String pattern = string(map, "pattern", path, null);
            if (pattern != null) {
                if (pattern.isBlank()) {
                    problem(path + ".pattern", "is empty");
                }
                // Turns a percent pattern into a block list when PercentPattern can convert it;
                // otherwise the pattern text is kept as it is. A blank pattern is reported above
                // but still goes through here, and the problem makes the read fail.
                Optional<List<BlockEntry>> asBlocks = PercentPattern.toBlocks(pattern);
                content = asBlocks.<Step.Content>map(Step.Blocks::new)
                        .orElse(new Step.Pattern(pattern));
            }
        }

        // replace is read only when refill is absent. For example {replace: air} reads replace,
        // while {refill: air, replace: all} reads refill and reports replace.
        String refillKey = !map.containsKey("refill") && map.containsKey("replace") ? "replace" : "refill";
        if (map.containsKey("refill") && map.containsKey("replace")) {
            problem(path + ".replace", "use only refill (replace is its old name)");
        }
        // Defaults to refilling everything (ALL).
        Step.Refill refill = choice(map, refillKey, path, Step.Refill.class, Step.Refill.ALL);
        // The refill-air mode is refused for schematic content, since such a step pastes the whole
        // schematic.
        if (refill == Step.Refill.AIR && content instanceof Step.Schematic) {
            problem(path + "." + refillKey, "schematic steps always paste the whole schematic");
        }

        Triggers triggers = triggers(map, path, Triggers.Level.STEP);
        // triggers is never null, so it is not checked here.
        if (regionName == null || chance == null || content == null || refill == null) {
            return null;
        }
        return new Step(regionName, content, chance, refill, triggers);
    }

    private @Nullable BlockEntry blockEntry(Object value, String path) {
        Map<String, Object> map = map(value, path);
        if (map == null) {
            return null;
        }
        checkKeys(map, path, BLOCK_KEYS, true);
        // block is required. A blank value is reported but not nulled, so the problem list rejects
        // the file.
        String block = string(map, "block", path, null);
        if (block != null && block.isBlank()) {
            problem(path + ".block", "is empty");
        }
        // Same rule as refill and replace: chance is read as the weight only when weight is
        // absent. If neither is present, "weight: is required" is reported.
        String weightKey = !map.containsKey("weight") && map.containsKey("chance") ? "chance" : "weight";
        if (map.containsKey("weight") && map.containsKey("chance")) {
            problem(path + ".chance", "use only weight (chance is its old name)");
        }
        Double weight = number(map, weightKey, path, null);
        if (weight != null && weight <= 0) {
            problem(path + "." + weightKey, "must be greater than 0");
        }
        Triggers triggers = triggers(map, path, Triggers.Level.BLOCK);
        // drops is optional; Drops.NONE is used when it's absent.
        Drops drops = map.containsKey("drops") ? drops(map.get("drops"), path + ".drops") : Drops.NONE;
        // match-by defaults to TYPE.
        BlockEntry.MatchBy matchBy = choice(map, "match-by", path,
                BlockEntry.MatchBy.class, BlockEntry.MatchBy.TYPE);
        // hardness defaults to 1 and must lie in 0.01–1000. An out-of-range value is set to null
        // so that no entry is built.
        Double hardness = number(map, "hardness", path, BlockEntry.DEFAULT_HARDNESS);
        if (hardness != null && (hardness < 0.01 || hardness > 1000)) {
            problem(path + ".hardness", "must be between 0.01 and 1000 (1 = normal, 2 = twice as long)");
            hardness = null;
        }
        // hits defaults to 1 and must lie in 1–10000. An out-of-range value is nulled in the same
        // way.
        Integer hits = integer(map, "hits", path, BlockEntry.DEFAULT_HITS);
        if (hits != null && (hits < 1 || hits > 10_000)) {
            problem(path + ".hits", "must be between 1 and 10000");
            hits = null;
        }
        // triggers() stores each trigger under its name without the "on-" prefix, so "hit" here is
        // the on-hit key. With a single hit, that hit is the break.
        if (hits != null && hits == 1 && !triggers.get("hit").isEmpty()) {
            problem(path + ".on-hit", "only runs for blocks with hits: 2 or more (the last hit is on-break)");
        }
        return block == null || weight == null || drops == null || matchBy == null
                || hardness == null || hits == null ? null
                : new BlockEntry(block, weight, triggers, drops, matchBy, hardness, hits);
    }

    /**
     * Accepts either a plain list of items or a section with replace, roll and items.
     */
    private @Nullable Drops drops(Object value, String path) {
        if (value instanceof List) {
            // Short form: a plain list of items.
            List<Drops.Item> items = list(value, path, this::dropItem);
            // The short form always sets replace to true.
            return items == null ? null : new Drops(true, items);
        }
        Map<String, Object> map = map(value, path);
        if (map == null) {
            return null;
        }
        checkKeys(map, path, DROPS_KEYS, false);
        // replace defaults to true, as in the short form.
        Boolean replace = bool(map, "replace", path, true);
        RollMode roll = rollMode(map, "roll", path, RollMode.EACH);
        // roll defaults to EACH. Only the each and weighted kinds are accepted for drops.
        if (roll.kind() != RollMode.Kind.EACH && roll.kind() != RollMode.Kind.WEIGHTED) {
            problem(path + ".roll", "drops can only roll each or weighted");
        }
        // items is optional in the long form and defaults to an empty list.
        List<Drops.Item> items = map.containsKey("items")
                ? list(map, "items", path, this::dropItem) : List.of();
        return replace == null || items == null ? null : new Drops(replace, roll, items);
    }

    /**
     * A non-blank string is shorthand for one item with amount 1, chance 100, no fortune and no
     * conditions. A blank string falls through to map() and is reported as not being a section.
     */
    private @Nullable Drops.Item dropItem(Object value, String path) {
        if (value instanceof String s && !s.isBlank()) {
            return new Drops.Item(s, 1, 1, Drops.Item.DEFAULT_CHANCE, false, List.of());
        }
        Map<String, Object> map = map(value, path);
        if (map == null) {
            return null;
        }
        checkKeys(map, path, DROP_KEYS, false);
        String item = string(map, "item", path, null);
        if (item != null && item.isBlank()) {
            problem(path + ".item", "is empty");
        }
        // A missing amount defaults to the Integer 1, which amount() reads as {1, 1}.
        int[] amount = amount(map.getOrDefault("amount", 1), path + ".amount");
        Double chance = number(map, "chance", path, Drops.Item.DEFAULT_CHANCE);
        // Unlike a step's chance, 0 is refused here, so the range is above 0 and up to 100.
        if (chance != null && (chance <= 0 || chance > 100)) {
            problem(path + ".chance", "must be a percentage above 0 and at most 100");
        }
        Boolean fortune = bool(map, "fortune", path, false);
        // if is optional. It takes one condition line or a list of them.
        List<String> conditions = map.containsKey("if") ? lines(map.get("if"), path + ".if") : List.of();
        Triggers triggers = Triggers.NONE;
        // on-drop takes a list of rules read with the "drop" trigger. An empty list leaves the
        // item with no triggers.
        if (map.containsKey("on-drop")) {
            List<Triggers.Rule> rules = list(map.get("on-drop"), path + ".on-drop",
                    (v, p) -> rule(v, p, "drop"));
            if (rules != null && !rules.isEmpty()) {
                triggers = new Triggers(Map.of("drop", rules));
            }
        }
        return item == null || amount == null || chance == null || fortune == null
                || conditions == null ? null
                : new Drops.Item(item, amount[0], amount[1], chance, fortune, conditions, triggers);
    }

    /** The amount or amount range as {min, max}; null (already a problem) on bad input. */
    private int @Nullable [] amount(Object value, String path) {
        // Only Integer and String values are accepted. For example 2 → {2, 2} and "1-3" → {1, 3},
        // while 2.5 is refused because of its type. The operators group as (not Integer and not
        // String) or no match.
        String raw = String.valueOf(value).trim();
        Matcher m = AMOUNT.matcher(raw);
        if (!(value instanceof Integer) && !(value instanceof String) || !m.matches()) {
            problem(path, "'" + raw + "' must be an amount like 2 or a range like 1-3");
            return null;
        }
        int min = Integer.parseInt(m.group(1));
        int max = m.group(2) == null ? min : Integer.parseInt(m.group(2));
        // For example "3-1" fails because max is below min, "0" fails because min is below 1, and
        // "7000" fails because it's above 6400.
        if (min < 1 || max < min || max > 6400) {
            problem(path, "'" + raw + "' must be between 1 and 6400, smallest first");
            return null;
        }
        return new int[] {min, max};
    }

    /**
     * timer and remaining are both optional, and a missing one stays null.
     */
    private @Nullable ResetConditions reset(Object value, String path) {
        Map<String, Object> map = map(value, path);
        if (map == null) {
            return null;
        }
        checkKeys(map, path, RESET_KEYS, false);
        Duration timer = null;
        if (map.containsKey("timer")) {
            Object raw = map.get("timer");
            // A bare number counts as seconds, so timer: 90 is 90 seconds. Text goes through
            // Durations.parse. Zero and negative durations are refused.
            Optional<Duration> parsed = raw instanceof Number n
                    ? Optional.of(Duration.ofSeconds(n.longValue()))
                    : Durations.parse(String.valueOf(raw));
            if (parsed.isEmpty() || parsed.get().isZero() || parsed.get().isNegative()) {
                problem(path + ".timer", "'" + raw + "' isn't a duration like 30s, 10m, 1h30m or 2d");
            } else {
                timer = parsed.get();
            }
        }
        BlocksLeft remaining = null;
        // remaining is read when present; otherwise remaining-below is tried.
        String key = map.containsKey("remaining") ? "remaining" : "remaining-below";
        if (map.containsKey(key)) {
            Object raw = map.get(key);
            // BlocksLeft.parse returns null for a value it can't read, and that null is reported
            // here.
            remaining = BlocksLeft.parse(raw);
            if (remaining == null) {
                problem(path + "." + key,
                        "'" + raw + "' must be a percent from 0% to 99% (like 25%) or a number of blocks (like 100)");
            }
        }
        // The conditions are returned even after problems; read() rejects them through the problem
        // list.
        return new ResetConditions(timer, remaining);
    }

    /** Reads all on-* keys of a section, out-of-scope ones are reported. */
    private Triggers triggers(Map<String, Object> map, String path, Triggers.Level level) {
        Map<String, List<Triggers.Rule>> rules = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (!entry.getKey().startsWith("on-")) {
                continue;
            }
            // For example "on-break" gives the trigger name "break", and rules are stored under
            // that name.
            String trigger = entry.getKey().substring(3);
            Triggers.Kind kind = Triggers.kind(trigger);
            // checkKeys reports unknown names only when it was called with allowTriggers true, and
            // only those callers read triggers.
            if (kind == null) {
                continue; // checkKeys reported it
            }
            String triggerPath = join(path, entry.getKey());
            // Each trigger kind lists the levels (mine, variant, step, block) it may appear at.
            // Other levels get a message naming the allowed ones.
            if (!kind.levels().contains(level)) {
                problem(triggerPath, "doesn't work on a " + level + ", only on a "
                        + String.join(" or ", kind.levels().stream().map(String::valueOf).toList()));
                continue;
            }
            // The value must be a list of rules, so a single rule that isn't inside a list is
            // reported as "must be a list".
            List<Triggers.Rule> list = list(entry.getValue(), triggerPath,
                    (v, p) -> rule(v, p, trigger));
            if (list != null) {
                rules.put(trigger, list);
            }
        }
        // NONE when there are no usable rules.
        return rules.isEmpty() ? Triggers.NONE : new Triggers(rules);
    }

    /**
     * Reads one rule; a single-action rule written as a bare string is only allowed where the
     * timing is NONE.
     */
    private @Nullable Triggers.Rule rule(Object value, String path, String trigger) {
        Triggers.Kind kind = Triggers.kind(trigger);
        // A trigger name that Triggers.kind doesn't know is treated as timing NONE.
        Triggers.Timing timing = kind == null ? Triggers.Timing.NONE : kind.timing();
        // A bare string is shorthand for a rule with one action, for example on-break: ["say hi"].
        // Timed kinds get a message naming the keys they need instead.
        if (value instanceof String line) {
            if (line.isBlank()) {
                problem(path, "is empty");
                return null;
            }
            switch (timing) {
                case BEFORE_RESET -> problem(path, "warning rules need 'at:' (when to warn) and 'do:'");
                case BLOCKS_LEFT -> problem(path, "remaining rules need 'at:' (like [50%, 100, 0]) and 'do:'");
                case EVERY -> problem(path, "timer rules need 'every:' (like 30s) and 'do:'");
                case NONE -> {
                    return Triggers.Rule.shorthand(line);
                }
                default -> {
                }
            }
            return null;
        }
        Map<String, Object> map = map(value, path);
        if (map == null) {
            return null;
        }
        checkKeys(map, path, RULE_KEYS, false);
        List<Duration> at = List.of();
        List<BlocksLeft> atLeft = List.of();
        // at is required for warning rules (durations) and for remaining rules (blocks-left
        // amounts). Any other trigger may not use it.
        if (timing == Triggers.Timing.BEFORE_RESET || timing == Triggers.Timing.BLOCKS_LEFT) {
            boolean percent = timing == Triggers.Timing.BLOCKS_LEFT;
            if (!map.containsKey("at")) {
                problem(path + ".at", percent
                        ? "is required (blocks left, as percents or numbers of blocks, like [50%, 100, 0])"
                        : "is required for warnings (like [60s, 10s, 5s])");
            } else if (percent) {
                // A failed parse leaves at or atLeft null, which the final null check turns into a
                // null rule.
                atLeft = blocksLeft(map.get("at"), path + ".at");
            } else {
                at = durations(map.get("at"), path + ".at");
            }
        } else if (map.containsKey("at")) {
            problem(path + ".at", "only works in on-warning and on-remaining");
        }
        Duration every = null;
        // every is required for timer rules and must be exactly one duration. Elsewhere it is
        // refused.
        if (timing == Triggers.Timing.EVERY) {
            if (!map.containsKey("every")) {
                problem(path + ".every", "is required (how often, like 30s or 5m)");
            } else {
                List<Duration> parsed = durations(map.get("every"), path + ".every");
                if (parsed != null && parsed.size() == 1) {
                    every = parsed.getFirst();
                } else if (parsed != null) {
                    problem(path + ".every", "must be one duration like 30s or 5m");
                }
            }
        } else if (map.containsKey("every")) {
            problem(path + ".every", "only works in on-timer");
        }
        // match only works on block triggers. With an unknown kind the check is skipped.
        String match = map.containsKey("match") ? string(map, "match", path, null) : null;
        if (match != null && kind != null && !kind.block()) {
            problem(path + ".match", "only works in on-break and on-place");
            match = null;
        }
        List<String> conditions = map.containsKey("if") ? lines(map.get("if"), path + ".if") : List.of();
        List<String> actions = null;
        // do is required. It may be one line or a non-empty list of lines.
        if (!map.containsKey("do")) {
            problem(path + ".do", "is required");
        } else {
            actions = lines(map.get("do"), path + ".do");
        }
        if (actions != null && actions.isEmpty()) {
            problem(path + ".do", "needs at least one action");
        }
        List<String> elseActions = map.containsKey("else") ? lines(map.get("else"), path + ".else") : List.of();
        // final defaults to false.
        Boolean isFinal = bool(map, "final", path, false);
        Duration cooldown = null;
        if (map.containsKey("cooldown")) {
            List<Duration> parsed = durations(map.get("cooldown"), path + ".cooldown");
            // cooldown must be exactly one duration; a list of two is reported.
            if (parsed != null && parsed.size() == 1 && !parsed.getFirst().isZero()) {
                cooldown = parsed.getFirst();
            } else if (parsed != null) {
                problem(path + ".cooldown", "must be one duration like 30s or 5m");
            }
        }
        if (conditions == null || actions == null || elseActions == null || isFinal == null
                || at == null || atLeft == null) {
            return null;
        }
        return new Triggers.Rule(match, conditions, actions, elseActions, isFinal, at, atLeft,
                every, cooldown, false);
    }

    /** A single blocks-left threshold or a list, sorted by BlocksLeft.ORDER without duplicates. */
    private @Nullable List<BlocksLeft> blocksLeft(Object value, String path) {
        // A single value is wrapped as a one-element list. The TreeSet sorts by BlocksLeft.ORDER
        // and keeps only one of any entries that compare equal, so [100, 50%, 100] gives two
        // thresholds.
        List<?> raw = value instanceof List<?> l ? l : List.of(value);
        var result = new TreeSet<BlocksLeft>(BlocksLeft.ORDER);
        for (int i = 0; i < raw.size(); i++) {
            Object entry = raw.get(i);
            // Entry paths get an index only when a list was given, for example
            // "on-remaining[0].at[2]".
            String entryPath = value instanceof List ? path + "[" + i + "]" : path;
            BlocksLeft parsed = BlocksLeft.parse(entry);
            if (parsed == null) {
                problem(entryPath, "'" + entry + "' isn't a percent from 0% to 99% or a number of blocks");
                // Stops at the first unreadable entry, so only that one is reported.
                return null;
            }
            result.add(parsed);
        }
        // An empty list is reported, but the empty result is still returned; the problem list
        // rejects the file.
        if (result.isEmpty()) {
            problem(path, "needs at least one amount");
        }
        return List.copyOf(result);
    }

    /** A single duration or a list, in the order written. */
    private @Nullable List<Duration> durations(Object value, String path) {
        // Keeps the written order and duplicates. Numbers count as seconds, so [60, 10s] gives 60
        // seconds then 10 seconds.
        List<?> raw = value instanceof List<?> l ? l : List.of(value);
        List<Duration> result = new ArrayList<>();
        for (int i = 0; i < raw.size(); i++) {
            Object entry = raw.get(i);
            String entryPath = value instanceof List ? path + "[" + i + "]" : path;
            Optional<Duration> parsed = entry instanceof Number n
                    ? Optional.of(Duration.ofSeconds(n.longValue()))
                    : Durations.parse(String.valueOf(entry));
            // Zero and negative durations are refused along with unparseable text, and the first
            // bad entry ends the read.
            if (parsed.isEmpty() || parsed.get().isZero() || parsed.get().isNegative()) {
                problem(entryPath, "'" + entry + "' isn't a duration like 30s, 10m, 1h30m or 2d");
                return null;
            }
            result.add(parsed.get());
        }
        if (result.isEmpty()) {
            problem(path, "needs at least one time");
        }
        return result;
    }

    private @Nullable List<String> lines(Object value, String path) {
        // A single non-empty string becomes a one-line list. Otherwise the value must be a list in
        // which every entry is a non-empty string.
        if (value instanceof String s) {
            if (s.isBlank()) {
                problem(path, "must be a non-empty line");
                return null;
            }
            return List.of(s);
        }
        return list(value, path, (v, p) -> {
            if (v instanceof String s && !s.isBlank()) {
                return s;
            }
            problem(p, "must be a non-empty line");
            return null;
        });
    }

    // ----- low-level helpers -------------------------------------------------

    private void problem(String path, String message) {
        // Messages look like "regions.main.min: is required", or just the message when the path is
        // empty.
        problems.add((path.isEmpty() ? "" : path + ": ") + message);
    }

    /**
     * For example join("", "icon") gives "icon", and join("variants.a", "icon") gives
     * "variants.a.icon".
     */
    private static String join(String path, String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    /**
     * With allowTriggers, on-* keys are only checked against Triggers.KNOWN here; whether a
     * trigger fits the level is checked in triggers(). Without it, on-* keys count as unknown like
     * any other key.
     */
    private void checkKeys(Map<String, Object> map, String path, Set<String> allowed,
                           boolean allowTriggers) {
        for (String key : map.keySet()) {
            if (allowed.contains(key)) {
                continue;
            }
            if (allowTriggers && key.startsWith("on-")) {
                if (!Triggers.KNOWN.contains(key.substring(3))) {
                    problem(join(path, key), "unknown trigger (on-"
                            + String.join(", on-", Triggers.KNOWN) + ")");
                }
                continue;
            }
            problem(join(path, key), "unknown key");
        }
    }

    /**
     * Every key must be a string. A key loaded as another type, such as a number or boolean, is
     * reported with its path, and the map is refused.
     */
    private @Nullable Map<String, Object> map(Object value, String path) {
        if (value instanceof Map<?, ?> m) {
            for (Object key : m.keySet()) {
                if (!(key instanceof String)) {
                    problem(join(path, String.valueOf(key)), "keys must be text");
                    return null;
                }
            }
            // The cast holds for the keys, since each was checked to be a String. Values stay as
            // plain Object.
            @SuppressWarnings("unchecked")
            var typed = (Map<String, Object>) m;
            return typed;
        }
        // The root is reported as "file", so an empty document gives "file: is empty".
        problem(path.isEmpty() ? "file" : path,
                value == null ? "is empty" : "must be a section with keys");
        return null;
    }

    /** A required section of name → object, in file order. */
    private <T> @Nullable Map<String, T> namedMap(Map<String, Object> parent, String key,
                                                  String path,
                                                  BiFunction<Object, String, T> fn) {
        String here = join(path, key);
        if (!parent.containsKey(key)) {
            problem(here, "is required");
            return null;
        }
        Map<String, Object> map = map(parent.get(key), here);
        if (map == null) {
            return null;
        }
        // An empty section is reported, but an empty map is still returned; the problem list
        // rejects the file.
        if (map.isEmpty()) {
            problem(here, "needs at least one entry");
        }
        var result = new LinkedHashMap<String, T>();
        boolean failed = false;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String entryPath = here + "." + entry.getKey();
            if (!NAME.matcher(entry.getKey()).matches()) {
                problem(entryPath, "name may only contain letters, numbers, - and _");
            }
            T parsed = fn.apply(entry.getValue(), entryPath);
            if (parsed == null) {
                failed = true;
            } else {
                result.put(entry.getKey(), parsed);
            }
        }
        return failed ? null : result;
    }

    /**
     * Like the Object version below, but the key must be present. The path gets the key added, for
     * example "variants.a.steps".
     */
    private <T> @Nullable List<T> list(Map<String, Object> parent, String key, String path,
                                       BiFunction<Object, String, T> fn) {
        if (!parent.containsKey(key)) {
            problem(join(path, key), "is required");
            return null;
        }
        return list(parent.get(key), join(path, key), fn);
    }

    /**
     * A non-list value is reported. Every item is read, with paths like "steps[2]", and the result
     * is null if any item failed.
     */
    private <T> @Nullable List<T> list(Object value, String path,
                                       BiFunction<Object, String, T> fn) {
        if (value instanceof List<?> raw) {
            List<T> result = new ArrayList<>();
            boolean failed = false;
            for (int i = 0; i < raw.size(); i++) {
                T parsed = fn.apply(raw.get(i), path + "[" + i + "]");
                if (parsed == null) {
                    failed = true;
                } else {
                    result.add(parsed);
                }
            }
            return failed ? null : result;
        }
        problem(path, "must be a list");
        return null;
    }

    /**
     * With a null default, a missing key is reported as required. Numbers and booleans are turned
     * into text, so 12 becomes "12" and 1.5 becomes "1.5".
     */
    private @Nullable String string(Map<String, Object> map, String key, String path, @Nullable String def) {
        if (!map.containsKey(key)) {
            if (def == null) {
                problem(join(path, key), "is required");
            }
            return def;
        }
        Object value = map.get(key); // booleans/numbers as ids: display-name: yes → "true"
        if (!(value instanceof String) && !(value instanceof Number) && !(value instanceof Boolean)) {
            problem(join(path, key), "must be text");
            return null;
        }
        return String.valueOf(value);
    }

    /**
     * Only Integer counts as a whole number. A decimal such as 2.0 is refused, and so is a value
     * too large for int, which SnakeYAML loads as a different Number type.
     */
    private @Nullable Integer integer(Map<String, Object> map, String key, String path, @Nullable Integer def) {
        if (!map.containsKey(key)) {
            if (def == null) {
                problem(join(path, key), "is required");
            }
            return def;
        }
        if (map.get(key) instanceof Integer i) {
            return i;
        }
        problem(join(path, key), "must be a whole number");
        return null;
    }

    /**
     * Any numeric value is accepted and widened to double, so both 3 and 3.5 are fine.
     */
    private @Nullable Double number(Map<String, Object> map, String key, String path, @Nullable Double def) {
        if (!map.containsKey(key)) {
            if (def == null) {
                problem(join(path, key), "is required");
            }
            return def;
        }
        if (map.get(key) instanceof Number n) {
            return n.doubleValue();
        }
        problem(join(path, key), "must be a number");
        return null;
    }

    /**
     * Unlike the other readers, this one has no required mode: a missing key always gives the
     * default.
     */
    private @Nullable Boolean bool(Map<String, Object> map, String key, String path, Boolean def) {
        if (!map.containsKey(key)) {
            return def;
        }
        if (map.get(key) instanceof Boolean b) {
            return b;
        }
        problem(join(path, key), "must be true or false");
        return null;
    }

    /**
     * A bad value is reported and the default is returned, so callers always get a mode. The drops
     * roll check then sees the default.
     */
    private RollMode rollMode(Map<String, Object> map, String key, String path, RollMode def) {
        if (!map.containsKey(key)) {
            return def;
        }
        Object raw = map.get(key);
        Optional<RollMode> mode = RollMode.parse(String.valueOf(raw));
        if (mode.isEmpty()) {
            problem(join(path, key), "'" + raw + "' isn't a roll mode (weighted, weighted{count=N}, each, all, cycle)");
        }
        return mode.orElse(def);
    }

    /**
     * Requires exactly size numbers, decimals allowed. For example radius [4, 4] passes for size
     * 2, while [4] or [4, "x"] fails.
     */
    private @Nullable List<Double> numbers(Map<String, Object> map, String key, String path, int size) {
        if (!map.containsKey(key)) {
            problem(join(path, key), "is required");
            return null;
        }
        Object value = map.get(key);
        if (value instanceof List<?> l && l.size() == size
                && l.stream().allMatch(Number.class::isInstance)) {
            return l.stream().map(n -> ((Number) n).doubleValue()).toList();
        }
        problem(join(path, key), "must be a list of " + size + " numbers");
        return null;
    }

    private RegionDefinition.@Nullable Vec3 vec3(Map<String, Object> map, String key, String path) {
        if (!map.containsKey(key)) {
            problem(join(path, key), "is required");
            return null;
        }
        return vec3(map.get(key), join(path, key));
    }

    /**
     * Whole numbers only, so [0, 64.5, 0] is refused.
     */
    private RegionDefinition.@Nullable Vec3 vec3(Object value, String path) {
        if (value instanceof List<?> l && l.size() == 3 && l.stream().allMatch(Integer.class::isInstance)) {
            return new RegionDefinition.Vec3((Integer) l.get(0), (Integer) l.get(1), (Integer) l.get(2));
        }
        problem(path, "must be [x, y, z] with whole numbers");
        return null;
    }

    /**
     * A horizontal point written as [x, z] with whole numbers, used by poly2d regions.
     */
    private RegionDefinition.@Nullable Vec2 vec2(Object value, String path) {
        if (value instanceof List<?> l && l.size() == 2 && l.stream().allMatch(Integer.class::isInstance)) {
            return new RegionDefinition.Vec2((Integer) l.get(0), (Integer) l.get(1));
        }
        problem(path, "must be [x, z] with whole numbers");
        return null;
    }
}
