/*
 * Converts language YAML between nested documents and flat dot-key maps, and merges customized
 * files with new bundled defaults. read() flattens through load and flatten. update() classifies
 * each bundled key on the flat maps, then merge() rebuilds a nested document in bundled order,
 * with the updated keys switched to their new defaults. dump() writes that document under the
 * bundled file's leading comment block.
 */
package me.evsalix.catamines.lang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Reads lang/*.yml into flat text maps and keeps customized files in step with updated plugin texts. */
public final class LangFiles {
    private LangFiles() {
    }

    /** Parses a language file into flat dot-separated keys and their values, in file order. */
    public static Map<String, Object> read(String yaml) {
        // LinkedHashMap keeps keys in file order, which missingKeys and the stash rely on.
        var result = new LinkedHashMap<String, Object>();
        flatten("", load(yaml), result);
        return result;
    }

    /** The keys the bundled file has but a customized file lacks, in file order. */
    public static List<String> missingKeys(Map<String, Object> bundled, Map<String, Object> customized) {
        // Keys are compared after flattening, so a missing nested text shows up as a path such as
        // "menu.title".
        return bundled.keySet().stream().filter(key -> !customized.containsKey(key)).toList();
    }

    /** The customized file with the bundled texts it lacks added. */
    public static String addMissing(String bundledYaml, String customizedYaml) {
        // With no previous defaults, no key counts as updated, so only missing texts change.
        return update(bundledYaml, customizedYaml, Map.of()).yaml();
    }

    /** What {@link #update} did to a customized file: the merged YAML plus a per-key report. */
    public record Update(String yaml, List<String> added, List<String> updated, List<String> customized) {
        public boolean changed() {
            // Customized keys do not count as a change, so callers rewrite the file only when
            // something was added or switched.
            return !added.isEmpty() || !updated.isEmpty();
        }
    }

    /**
     * Brings a customized file in line with the bundled defaults without losing
     * customization, decided from the previous bundled defaults and the customized value:
     *
     * A missing key is added from the bundled file.
     * A key whose value equals the previous default but not the new one follows the new default.
     * A key whose value differs from both is left alone and reported as customized.
     *
     * Keys without a previous default are left alone and not reported. The bundled key order
     * and leading comment block are kept; keys only the customized file has are appended.
     */
    public static Update update(String bundledYaml, String customizedYaml, Map<String, Object> previousDefaults) {
        var bundled = read(bundledYaml);
        var customized = read(customizedYaml);
        var added = new ArrayList<String>();
        var updated = new ArrayList<String>();
        var kept = new ArrayList<String>();
        bundled.forEach((key, defaultValue) -> {
            var value = customized.get(key);
            var previous = previousDefaults.get(key);
            // flatten drops null values, so a key set to null in the customized file counts as
            // missing and is added.
            if (value == null) {
                added.add(key);
            } else if (!value.equals(defaultValue) && previous != null && !previous.equals(defaultValue)) {
                // With previous default "Hi" and new default "Hello": a value of "Hi" is updated,
                // "Hey" is kept and reported, and "Hello" needs nothing. If the previous default
                // equals the new one, the key is skipped.
                if (value.equals(previous)) updated.add(key);
                else kept.add(key);
            }
        });
        // The updated paths are dot-joined, which matches the paths merge builds while descending.
        var document = merge(load(bundledYaml), load(customizedYaml), "", java.util.Set.copyOf(updated));
        return new Update(header(bundledYaml) + dump(document), List.copyOf(added), List.copyOf(updated), List.copyOf(kept));
    }

    /** The bundled file's leading comment block, reattached to the dumped document. */
    private static String header(String bundledYaml) {
        var header = new StringBuilder();
        // Copying stops at the first line that is neither blank nor a comment. Comments further
        // down do not survive, because the document is rebuilt from parsed maps.
        for (var line : bundledYaml.split("\\R")) {
            if (!line.isBlank() && !line.startsWith("#")) break;
            header.append(line).append('\n');
        }
        return header.toString();
    }

    /** Dumps a flat text map as YAML, keys unchanged. */
    public static String dumpFlat(Map<String, Object> flat) {
        // Keys are written as they stand, so "menu.title" stays a single key instead of becoming a
        // nested section.
        return dump(new LinkedHashMap<Object, Object>(flat));
    }

    private static String dump(Map<?, ?> data) {
        var options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        // The maximum width keeps long texts on one line, and unicode is written as is rather than
        // escaped.
        options.setWidth(Integer.MAX_VALUE);
        options.setAllowUnicode(true);
        return new Yaml(options).dump(data);
    }

    /**
     * Recursive merge: bundled key order wins, sections both sides have merge deeper,
     * values are taken from the customized file unless missing there or listed in
     * {@code updated}, and keys the customized file has beyond the bundled ones are
     * appended at each level.
     */
    @SuppressWarnings("unchecked")
    private static Map<Object, Object> merge(Map<?, ?> bundled, Map<?, ?> customized, String prefix, java.util.Set<String> updated) {
        var merged = new LinkedHashMap<Object, Object>();
        bundled.forEach((key, bundledValue) -> {
            var path = prefix.isEmpty() ? String.valueOf(key) : prefix + "." + key;
            var customizedValue = customized.get(key);
            // Sections merge only when both sides are maps; if the customized file has a scalar
            // where the bundled file has a section, the scalar is kept.
            if (bundledValue instanceof Map<?, ?> bundledSection && customizedValue instanceof Map<?, ?> customizedSection) {
                merged.put(key, merge(bundledSection, customizedSection, path, updated));
            } else {
                // Texts that followed the old default take the new one; otherwise the customized value stays.
                merged.put(key, customizedValue == null || updated.contains(path) ? bundledValue : customizedValue);
            }
        });
        // putIfAbsent appends only keys the bundled side lacks, after the bundled ones and in
        // customized order.
        customized.forEach(merged::putIfAbsent);
        return merged;
    }

    private static Map<String, Object> load(String yaml) {
        // The safe constructor builds only standard YAML types. A document whose root is not a
        // map, such as an empty file, yields an empty map.
        var loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(yaml);
        return loaded instanceof Map<?, ?> map ? (Map<String, Object>) map : new LinkedHashMap<>();
    }

    /** Joins nested sections into dot-separated text keys, keeping lists as line lists. */
    private static void flatten(String prefix, Map<?, ?> section, Map<String, Object> into) {
        section.forEach((rawKey, value) -> {
            var key = prefix.isEmpty() ? String.valueOf(rawKey) : prefix + "." + rawKey;
            if (value instanceof Map<?, ?> nested) {
                flatten(key, nested, into);
            } else if (value instanceof List<?> lines) {
                var collected = new ArrayList<String>();
                // Null list entries become empty lines, and other items are converted with
                // String.valueOf, so 5 becomes "5".
                lines.forEach(line -> collected.add(line == null ? "" : String.valueOf(line)));
                into.put(key, List.copyOf(collected));
            } else if (value != null) {
                // Scalars are stored as strings; null values are skipped entirely.
                into.put(key, String.valueOf(value));
            }
        });
    }
}
