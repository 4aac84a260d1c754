/*
 * Holds two sets of per-language key-to-value maps, loaded and bundled, whose values are strings
 * or lists. It resolves a key through the requested language, then the default language, then en,
 * checking loaded files before bundled ones in each language. text and lines shape the found value
 * into one string or a list of lines. section collects a whole prefixed group from a single file.
 * match maps a Locale onto a language key that either set contains.
 */
package me.evsalix.catamines.lang;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The loaded translation files plus the bundled ones, and the rules that decide which one serves
 * a given language. Immutable.
 *
 * <p>A key missing in the requested language falls back to {@link #defaultLanguage()}, then to
 * {@code en}; in each language the loaded files are checked before the bundled ones. A key missing
 * everywhere yields an error message instead of a crash.
 */
public record Translations(
        Map<String, Map<String, Object>> files,
        Map<String, Map<String, Object>> bundled,
        String defaultLanguage) {

    /** The last stop of every fallback chain. */
    public static final String ENGLISH = "en";

    public Translations {
        // Map.copyOf makes unmodifiable copies and rejects null keys or values; the inner
        // per-language maps are kept as given.
        files = Map.copyOf(files);
        bundled = Map.copyOf(bundled);
    }

    public Set<String> languages() {
        // Only languages with loaded files are listed, even though match and lookups also reach
        // bundled-only languages.
        return files.keySet();
    }

    /**
     * The language a locale is served from: its full form ({@code en_us}) if present,
     * else the bare language ({@code en}), else {@code null}.
     */
    @Nullable
    public String match(Locale locale) {
        // Locale.toString gives a form such as en_US, which is lowered to en_us to match the file
        // keys.
        String full = locale.toString().toLowerCase(Locale.ROOT);
        if (files.containsKey(full) || bundled.containsKey(full)) {
            return full;
        }
        String language = locale.getLanguage().toLowerCase(Locale.ROOT);
        if (files.containsKey(language) || bundled.containsKey(language)) {
            return language;
        }
        return null;
    }

    /**
     * The raw text under {@code key}, or an error message if nothing defines it. A list value
     * comes back as its lines joined with newlines.
     */
    public String text(String language, String key) {
        Object value = lookup(language, key);
        if (value instanceof List<?> lines) {
            // Each list element is turned into text with String.valueOf, so non-string elements
            // still join.
            return String.join("\n", lines.stream().map(String::valueOf).toList());
        }
        // A found value that is neither a list nor a string fails this cast with
        // ClassCastException.
        return value != null ? (String) value : "<red>Missing text: " + key;
    }

    /** The value as lines. */
    public List<String> lines(String language, String key) {
        Object value = lookup(language, key);
        if (value instanceof List<?> lines) {
            return lines.stream().map(String::valueOf).toList();
        }
        return List.of(value != null ? (String) value : "<red>Missing text: " + key);
    }

    /**
     * Every string under {@code prefix.} as {@code suffix -> text}, in file order. The whole
     * section comes from the first file that has any of it.
     */
    public Map<String, String> section(String language, String prefix) {
        String start = prefix + ".";
        // The section is not merged across languages. If the requested file has only
        // time.short.hour, that one entry is returned, and callers fill any other key with their
        // own getOrDefault.
        for (String lang : List.of(language, defaultLanguage, ENGLISH)) {
            for (Map<String, Map<String, Object>> source : List.of(files, bundled)) {
                Map<String, Object> file = source.get(lang);
                if (file == null) {
                    continue;
                }
                Map<String, String> section = new LinkedHashMap<>();
                file.forEach((key, value) -> {
                    // Values that are not strings, such as lists, are left out, so a prefix
                    // holding only lists counts as absent and the search moves on.
                    if (key.startsWith(start) && value instanceof String s) {
                        section.put(key.substring(start.length()), s);
                    }
                });
                if (!section.isEmpty()) {
                    return section;
                }
            }
        }
        return Map.of();
    }

    /** Whether {@code key} resolves in English or the default language. */
    public boolean has(String key) {
        // Passing en as the requested language makes the chain en, the default language, then en
        // again.
        return lookup(ENGLISH, key) != null;
    }

    @Nullable
    private Object lookup(String language, String key) {
        // English is always part of the chain, so a language without its own override still gets
        // the plugin's text instead of the missing-key marker.
        for (String lang : List.of(language, defaultLanguage, ENGLISH)) {
            Object value = get(files, lang, key);
            // Bundled text is read only when the loaded file for this language lacks the key, so
            // loaded files override key by key.
            if (value == null) {
                value = get(bundled, lang, key);
            }
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    @Nullable
    private static Object get(Map<String, Map<String, Object>> texts, String language, String key) {
        Map<String, Object> file = texts.get(language);
        return file == null ? null : file.get(key);
    }
}
