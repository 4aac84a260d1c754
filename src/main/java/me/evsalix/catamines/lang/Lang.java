package me.evsalix.catamines.lang;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.Context;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.ParsingException;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Loads the language files from lang/ and renders player-facing text as MiniMessage
 * components in the viewer's language.
 */
public final class Lang {
    /** The language files shipped in the plugin jar. */
    public static final List<String> BUNDLED = List.of("en");

    /**
     * Section-sign serializer shared by legacy().
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    /**
     * Set by the constructor; get() returns null until a Lang has been constructed.
     */
    private static Lang instance;

    private final Plugin plugin;
    private final Path folder;
    /**
     * Starts empty with "en" as the default, so rendering before load() works on an empty set
     * instead of a null field.
     */
    private Translations translations = new Translations(Map.of(), Map.of(), "en");
    /**
     * True when config.yml's language is "auto"; set by each load().
     */
    private boolean auto;
    /** Problems found by the last {@link #load()}, also logged to the console. */
    private final List<String> problems = new ArrayList<>();

    public Lang(Plugin plugin) {
        this.plugin = plugin;
        this.folder = plugin.getDataFolder().toPath().resolve("lang");
        instance = this;
    }

    public static Lang get() {
        return instance;
    }

    /** Loads lang/<language>.yml, writing or updating the bundled files first. */
    public void load() {
        // Problems are cleared per load, so problems() reflects only the latest run.
        problems.clear();
        var bundled = new HashMap<String, Map<String, Object>>();
        var files = new HashMap<String, Map<String, Object>>();
        try {
            Files.createDirectories(folder);
            Files.deleteIfExists(folder.resolve("messages_en.yml"));
            // The bundled files are written or updated before the folder is listed, so a freshly
            // created en.yml is also read into files.
            for (var language : BUNDLED) {
                var bundledYaml = resource(language);
                bundled.put(language, LangFiles.read(bundledYaml));
                updateFile(language, bundledYaml, bundled.get(language));
            }
            try (var listing = Files.list(folder)) {
                for (var file : listing.filter(path -> path.getFileName().toString().endsWith(".yml")).toList()) {
                    var name = file.getFileName().toString();
                    // The language is the file name without ".yml", lowercased, so "DE.yml" is
                    // stored as "de".
                    var language = name.substring(0, name.length() - ".yml".length()).toLowerCase(Locale.ROOT);
                    try {
                        files.put(language, LangFiles.read(Files.readString(file, StandardCharsets.UTF_8)));
                    } catch (YAMLException exception) {
                        // One broken language file must not take the whole language down;
                        // it keeps the bundled texts for its language instead.
                        problem("lang/" + name + ": invalid YAML, using the bundled texts (" + exception.getMessage() + ")");
                    }
                }
            }
        } catch (IOException exception) {
            // An IOException ends the rest of the try block, but load() still goes on to build
            // translations from whatever was read before it.
            problem("lang/: can't read the language files (" + exception.getMessage() + ")");
        }
        // With language "de" and neither lang/de.yml nor a bundled de, a problem is recorded and
        // en is used. In auto mode the fallback is en and this check is skipped.
        var setting = plugin.getConfig().getString("language", "en").toLowerCase(Locale.ROOT);
        this.auto = setting.equals("auto");
        var fallback = auto ? "en" : setting;
        if (!auto && !files.containsKey(fallback) && !bundled.containsKey(fallback)) {
            problem("config.yml: language '" + setting + "' has no file in lang/, using en");
            fallback = "en";
        }
        // The new set replaces the old one in a single assignment, so renderers see either the old
        // or the new set.
        this.translations = new Translations(files, bundled, fallback);
    }

    /**
     * Brings a language file in line with the plugin defaults without touching
     * customized texts: new texts are added, texts the admin never edited follow new
     * defaults, texts the admin reworded are reported instead. The previous defaults
     * are kept in data/lang-defaults/, not in lang/.
     */
    private void updateFile(String language, String bundledYaml, Map<String, Object> defaults) throws IOException {
        var path = folder.resolve(language + ".yml");
        var stashPath = plugin.getDataFolder().toPath().resolve("data").resolve("lang-defaults").resolve(language + ".yml");
        // On the first run, the jar copy is written verbatim and its defaults are stashed; there
        // is nothing to merge.
        if (!Files.exists(path)) {
            Files.writeString(path, bundledYaml, StandardCharsets.UTF_8);
            remember(stashPath, defaults);
            return;
        }
        var userYaml = Files.readString(path, StandardCharsets.UTF_8);
        Map<String, Object> stashed = Map.of();
        try {
            // If the user file is invalid YAML, the method returns without writing anything, so
            // neither .yml.old nor the stash changes.
            LangFiles.read(userYaml); // validate before backing the file up
        } catch (YAMLException exception) { // load() reports it with a clear warning; leave the file alone
            return;
        }
        try {
            if (Files.exists(stashPath)) stashed = LangFiles.read(Files.readString(stashPath, StandardCharsets.UTF_8));
        } catch (YAMLException exception) { // a broken stash counts as empty and is written anew below
        }
        // The stash holds the defaults from the last run. With an empty stash, no key counts as
        // updated or customized, and only missing texts are added.
        var update = LangFiles.update(bundledYaml, userYaml, stashed);
        // Only added or updated texts trigger a rewrite; the .yml.old copy is overwritten each
        // time, so it holds only the version before the latest rewrite.
        if (update.changed()) {
            // Keep a copy of the file as it was before the rewrite.
            Files.copy(path, folder.resolve(language + ".yml.old"), StandardCopyOption.REPLACE_EXISTING);
            Files.writeString(path, update.yaml(), StandardCharsets.UTF_8);
            plugin.getLogger().info("lang/" + language + ".yml: added " + update.added().size()
                    + " new texts, updated " + update.updated().size() + " to the new defaults");
        }
        // Reworded texts whose default changed are only reported, never overwritten.
        if (!update.customized().isEmpty()) {
            plugin.getLogger().info("lang/" + language + ".yml: kept your own version of "
                    + String.join(", ", update.customized())
                    + ". Their default changed: remove a text from the file to get the new one.");
        }
        // Remember the shipped defaults even for customized texts, so only the next
        // change of each default is reported - not the one you already acknowledged.
        if (!defaults.equals(stashed)) remember(stashPath, defaults);
    }

    private static void remember(Path path, Map<String, Object> defaults) throws IOException {
        // Creates data/lang-defaults/ on demand.
        Files.createDirectories(path.getParent());
        // Written in flat form; read() flattens it back to the same keys when it is loaded as the
        // stash.
        Files.writeString(path, LangFiles.dumpFlat(defaults), StandardCharsets.UTF_8);
    }

    private String resource(String language) throws IOException {
        try (var input = plugin.getResource("lang/" + language + ".yml")) {
            // A missing resource throws IOException, which load() reports as unreadable language
            // files and which skips the rest of its try block.
            if (input == null) throw new IOException("lang/" + language + ".yml is missing in the plugin jar");
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void problem(String message) {
        // Each problem is both kept for problems() and logged as a warning.
        problems.add(message);
        plugin.getLogger().warning(message);
    }

    /** Problems found by the last {@link #load()}; empty when every language file is healthy. */
    public List<String> problems() {
        return List.copyOf(problems);
    }

    public Translations translations() {
        return translations;
    }

    /** The language to render for — the viewer's client language in auto mode, else the fallback. */
    public String language(@Nullable CommandSender viewer) {
        // Only players in auto mode get a per-viewer language; console senders, null viewers and
        // players for whom match returns null get the default language.
        if (auto && viewer instanceof Player player) {
            var matched = translations.match(player.locale());
            if (matched != null) return matched;
        }
        return translations.defaultLanguage();
    }

    // === Rendering ===

    /** Renders a single-line message as a component, in the viewer's language. */
    public Component text(String key, @Nullable CommandSender viewer, TagResolver... placeholders) {
        // The key is looked up in the chosen language, and the text is then parsed with legacy
        // colors, <lang> and command clicks all enabled.
        return parse(translations.text(language(viewer), key), viewer, placeholders);
    }

    /** Renders a multi-line text, one parsed component per line. */
    public List<Component> lines(String key, @Nullable CommandSender viewer, TagResolver... placeholders) {
        // Each line is parsed on its own, so a tag opened on one line does not carry over to the
        // next.
        return translations.lines(language(viewer), key).stream().map(line -> parse(line, viewer, placeholders)).toList();
    }

    /** Parses inline text the same way the lang files are parsed, for strings held outside them. */
    public Component parse(String miniMessage, @Nullable CommandSender viewer, TagResolver... placeholders) {
        // Enables <lang:key> and goes through the same flags as text(): legacy colors on, command
        // clicks kept.
        return parse(miniMessage, viewer, true, placeholders);
    }

    /**
     * Parses MiniMessage without legacy color conversion; the {@code <lang:key>} tag and
     * command clicks work.
     *
     * @param miniMessage the inline MiniMessage string
     * @param viewer the player the text is rendered for
     * @param placeholders extra tag resolvers
     * @return the resolved component
     */
    public Component parseResolved(String miniMessage, @Nullable CommandSender viewer, TagResolver... placeholders) {
        // The one variant with legacy conversion off; <lang> and command clicks stay on.
        return parse(translations, language(viewer), miniMessage, true, false, true, placeholders);
    }

    /**
     * Parses a user-configured display name: legacy colors and the {@code <lang:key>} tag
     * work, clicks that run or suggest commands are dropped.
     *
     * @param displayName the configured display name
     * @param viewer the player the name is rendered for
     * @return the resolved component
     */
    public Component parseName(String displayName, @Nullable CommandSender viewer) {
        // No placeholders are passed, so a display name can only use <prefix>, <lang> and standard
        // tags.
        return parse(translations, language(viewer), displayName, true, true, false);
    }

    /**
     * Parses MiniMessage from settings: the {@code <lang:key>} tag works, clicks that run
     * or suggest commands are dropped.
     *
     * @param miniMessage the inline MiniMessage string
     * @param viewer the player the text is rendered for
     * @param placeholders extra tag resolvers
     * @return the resolved component
     */
    public Component parseSettingText(String miniMessage, @Nullable CommandSender viewer, TagResolver... placeholders) {
        return parse(translations, language(viewer), miniMessage, true, false, false, placeholders);
    }

    /**
     * Serializes a user-configured display name to MiniMessage, parsed as by
     * {@link #parseName}.
     *
     * @param displayName the configured display name
     * @param viewer whose language <lang:key> resolves to
     * @return the MiniMessage the name renders to
     */
    public String nameAsMiniMessage(String displayName, @Nullable CommandSender viewer) {
        // Legacy color codes in the name come back as MiniMessage tags, because the name is parsed
        // before being serialized.
        return MiniMessage.miniMessage().serialize(parseName(displayName, viewer));
    }

    private Component parse(String text, @Nullable CommandSender viewer, boolean langTag, TagResolver... placeholders) {
        // Legacy colors and command clicks are on; only the <lang> tag is chosen by the caller.
        return parse(translations, language(viewer), text, langTag, true, true, placeholders);
    }

    static Component parse(Translations translations, String language, String miniMessage, boolean langTag,
            TagResolver... placeholders) {
        // Legacy colors and command clicks default to on.
        return parse(translations, language, miniMessage, langTag, true, true, placeholders);
    }

    static Component parse(Translations translations, String language, String miniMessage, boolean langTag,
            boolean legacy, boolean commandClicks, TagResolver... placeholders) {
        // <prefix> inserts the language's prefix text.
        var resolver = TagResolver.builder().resolvers(placeholders)
                .tag("prefix", (args, context) -> Tag.inserting(plain(translations.text(language, "prefix"))));
        // Without command clicks, clicks that run or suggest a command are dropped.
        if (!commandClicks) {
            // Replaces the standard click tag only when command clicks are disabled.
            resolver.tag("click", Lang::clickWithoutCommands);
        }
        // <lang:key> inserts another text, parsed one level deep; unknown keys become
        // translatable components.
        if (langTag) {
            // Registered only when langTag is set.
            resolver.tag("lang", (args, context) -> {
                // A bare <lang> without a key fails parsing with this message.
                var key = args.popOr("<lang:key> needs a key").value();
                // An unknown key becomes a translatable component with that key, left for the
                // client to translate.
                if (!translations.has(key)) return Tag.inserting(Component.translatable(key));
                // The nested text is parsed with langTag false, so <lang> inside it is not
                // resolved again and a text that refers to itself cannot recurse. Legacy
                // conversion is forced on, while the command-click flag and the placeholders carry
                // through.
                return Tag.inserting(parse(translations, language, translations.text(language, key), false,
                        true, commandClicks, placeholders));
            });
        }
        // Legacy color codes are converted to MiniMessage first when requested.
        return MiniMessage.miniMessage().deserialize(legacy ? LegacyColors.toMiniMessage(miniMessage) : miniMessage, resolver.build());
    }

    /**
     * Resolves {@code <click>} normally unless it would run or suggest a command; then it
     * applies nothing.
     */
    private static Tag clickWithoutCommands(ArgumentQueue args, Context context) throws ParsingException {
        // The action is read with peek rather than pop, so the standard resolver below still
        // receives the whole argument queue; lowerValue makes "RUN_COMMAND" match too.
        var action = args.hasNext() ? args.peek().lowerValue() : "";
        if (action.equals("run_command") || action.equals("suggest_command")) {
            // For <click:run_command:/spawn> this empty styling renders the text with no click at
            // all.
            return Tag.styling(style -> {});
        }
        return StandardTags.clickEvent().resolve("click", args, context);
    }

    /** Parses a text without placeholders or {@code <lang>} tags. */
    private static Component plain(String text) {
        // The prefix text is parsed through this method, so it gets legacy conversion but no
        // placeholders, <prefix> or <lang>.
        return MiniMessage.miniMessage().deserialize(LegacyColors.toMiniMessage(text));
    }

    /** Renders time remaining under the <time>, <time-short> and <time-long> tags. */
    public TagResolver time(long seconds, @Nullable CommandSender viewer) {
        return time("time", seconds, viewer);
    }

    /**
     * Renders time remaining under a custom base name: <name> is the M:SS clock,
     * <name-short> the compact unit form, <name-long> the spelled-out form. The compact and
     * spelled-out forms follow the viewer's language, matching
     * {@link #time(long, String, CommandSender)}.
     *
     * @param name the placeholder base name
     * @param seconds the time to render
     * @param viewer the player whose language to use, or null for the fallback language
     * @return a resolver tagging <name>, <name-short>, and <name-long>
     */
    public TagResolver time(String name, long seconds, @Nullable CommandSender viewer) {
        // The short and long forms call language(viewer) when the tag is resolved, not when the
        // resolver is built; the clock form does not depend on language.
        return TagResolver.resolver(
                TagResolver.resolver(name, (a, c) -> Tag.selfClosingInserting(
                        Component.text(TimeFormat.clock(seconds)))),
                TagResolver.resolver(name + "-short", (a, c) -> Tag.selfClosingInserting(
                        Component.text(TimeFormat.compact(translations, language(viewer), seconds)))),
                TagResolver.resolver(name + "-long", (a, c) -> Tag.selfClosingInserting(
                        Component.text(TimeFormat.words(translations, language(viewer), seconds)))));
    }

    /** Renders time remaining as plain text in the given style: short, long or the clock. */
    public String time(long seconds, String style, @Nullable CommandSender viewer) {
        return switch (style) {
            case "short" -> TimeFormat.compact(translations, language(viewer), seconds);
            case "long" -> TimeFormat.words(translations, language(viewer), seconds);
            // Any style other than "short" or "long", including an empty one, gives the clock.
            default -> TimeFormat.clock(seconds);
        };
    }

    /** The section-sign legacy serialization of a rendered component, for callers that need text rather than a component. */
    public static String legacy(Component component) {
        // Converts a component to section-sign legacy text.
        return LEGACY.serialize(component);
    }

}
