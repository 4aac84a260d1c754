/*
 * Keeps a library of named items backed by items.yml and turns the item specs in mine files into
 * ItemStacks. load() rebuilds two parallel maps from the file. entries holds each entry as
 * written, either a serialized stack or a give-syntax string. parsed holds the usable stack, so a
 * name can be in entries but missing from parsed when its string failed to parse. save() and
 * delete() change both maps and then rewrite the whole file through write(). create() resolves
 * @name specs against parsed, and importV2() moves old serialized items into the library through
 * fromBukkitMap and save().
 */
package me.evsalix.catamines.items;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import me.evsalix.catamines.model.yaml.V2Migrator;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

/**
 * The server's reusable items: named ItemStacks kept in items.yml.
 * Mine files reference them with {@code item: "@name"}.
 */
public final class ItemLibrary {
    public static final String PREFIX = "@";
    /**
     * Library keys are lowercase: get, save, delete and create lowercase their argument, and load
     * skips any items.yml key outside this set, so a key such as "Rare" is reported as a problem
     * rather than loaded.
     */
    public static final Pattern NAME = Pattern.compile("[a-z0-9_-]+");

    /**
     * This class only ever sets one of the two: stored for serialized stacks, whether loaded or
     * saved, and giveSyntax for string entries; display() falls back to rendering stored.
     */
    public record Entry(@Nullable ItemStack stored, @Nullable String giveSyntax) {
        public String display() {
            return giveSyntax != null ? giveSyntax : toGiveSyntax(stored);
        }
    }

    private final File file;
    private final Logger logger;
    /**
     * Sorted map, so names(), the "items:" list in create's error and the order of entries in the
     * written file are all alphabetical.
     */
    private final Map<String, Entry> entries = new TreeMap<>();
    /**
     * Holds only entries that produced a usable stack; a string entry that failed to parse is in
     * entries but not here.
     */
    private final Map<String, ItemStack> parsed = new TreeMap<>();
    /**
     * Filled by the last load() and logged in one pass at its end.
     */
    private final List<String> problems = new ArrayList<>();

    public ItemLibrary(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    public void load() {
        entries.clear();
        parsed.clear();
        problems.clear();
        // A missing file leaves the library empty without recording a problem.
        if (!file.exists()) return;
        var yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            problems.add("items.yml: " + exception.getMessage());
            logger.warning("Could not read items.yml: " + exception.getMessage());
            return;
        }
        var itemsSection = yaml.getConfigurationSection("items");
        if (itemsSection == null) return;
        for (var name : itemsSection.getKeys(false)) {
            var path = "items." + name;
            // An entry is either a section with an `item:` key or the item value itself.
            var key = itemsSection.isConfigurationSection(name) ? name + ".item" : name;
            // The key path is computed first but used only after the name passes this check.
            if (!NAME.matcher(name).matches()) {
                problems.add(path + ": name may only contain a-z, 0-9, - and _");
                continue;
            }
            // A serialized stack is checked before the string form; a null or air result counts as
            // unloadable and is not stored.
            if (itemsSection.isItemStack(key)) {
                var stack = itemsSection.getItemStack(key);
                if (stack == null || stack.getType().isAir()) {
                    problems.add(path + ".item: couldn't be loaded");
                    continue;
                }
                entries.put(name, new Entry(stack, null));
                parsed.put(name, stack);
            } else if (itemsSection.isString(key) && !itemsSection.getString(key).isBlank()) {
                var syntax = itemsSection.getString(key);
                entries.put(name, new Entry(null, syntax));
                try {
                    // If parsing fails, the entry stays in entries but not in parsed, which is how
                    // create() later reports "broken" instead of "no library item".
                    parsed.put(name, Bukkit.getItemFactory().createItemStack(syntax));
                } catch (IllegalArgumentException exception) {
                    problems.add(path + ".item: isn't a valid item (" + exception.getMessage() + ")");
                }
            } else {
                problems.add(path + ".item: is required (save one with /cm item save " + name + ")");
            }
        }
        // Every problem, including invalid names, is logged once the loop ends.
        problems.forEach(logger::warning);
    }

    public List<String> problems() {
        return List.copyOf(problems);
    }

    public List<String> names() {
        return List.copyOf(entries.keySet());
    }

    public @Nullable Entry get(String name) {
        return entries.get(name.toLowerCase(Locale.ROOT));
    }

    public void save(String name, ItemStack item) throws IOException {
        // An amount-1 clone is stored, so later changes to the caller's stack do not reach the
        // library.
        var clone = item.clone();
        clone.setAmount(1);
        // Both maps are updated before write(), so if write() throws, the in-memory library holds
        // the new item while the file does not.
        entries.put(name.toLowerCase(Locale.ROOT), new Entry(clone, null));
        parsed.put(name.toLowerCase(Locale.ROOT), clone);
        write();
    }

    public boolean delete(String name) throws IOException {
        if (entries.remove(name.toLowerCase(Locale.ROOT)) == null) return false;
        parsed.remove(name.toLowerCase(Locale.ROOT));
        write();
        return true;
    }

    /**
     * Resolves a config spec: {@code @name} is the item saved in items.yml, anything
     * else goes through Bukkit's item parser. Returns a fresh amount-1 clone each call.
     */
    public ItemStack create(String input) {
        var trimmed = input.trim();
        if (trimmed.startsWith(PREFIX)) {
            var name = trimmed.substring(PREFIX.length()).toLowerCase(Locale.ROOT);
            var stored = parsed.get(name);
            if (stored == null) {
                // For "@Pick", name is "pick". If entries has pick but parsed does not, the item
                // is broken; otherwise the message lists the saved names, or suggests saving one
                // when the library is empty.
                throw new IllegalArgumentException(entries.containsKey(name)
                        ? "library item '" + name + "' is broken, see /cm reload"
                        : "no library item '" + name + "'" + (entries.isEmpty() ? " (save one with /cm item save)" : " (items: " + String.join(", ", entries.keySet()) + ")"));
            }
            // The stack is cloned per call, so callers can change amount or meta without altering
            // the stored stack.
            var copy = stored.clone();
            copy.setAmount(1);
            return copy;
        }
        return Bukkit.getItemFactory().createItemStack(trimmed);
    }

    /**
     * Converts a v2 serialized ItemStack map to a v3 item spec and amount. Plain items pass
     * through as their id; anything else is saved as a library item, reusing an existing
     * library item when its content matches. Throws {@link IllegalArgumentException} when
     * the item can't be read.
     */
    public V2Migrator.Item importV2(Map<?, ?> serialized, String name) {
        var stack = fromBukkitMap(serialized);
        var spec = toGiveSyntax(stack);
        // An item without components has a spec equal to its bare id and stays inline; a stack of
        // 5 stone becomes spec "stone" with amount 5, and nothing is saved.
        if (spec.equals(stack.getType().getKey().asMinimalString())) {
            return new V2Migrator.Item(spec, stack.getAmount());
        }
        // If "sword" holds a different item, the loop tries "sword-2", "sword-3" and so on. It
        // stops at a free name or at an entry whose stored stack isSimilar (amount ignored);
        // entries held only as strings never match.
        var target = name;
        var suffix = 2;
        while (get(target) != null) {
            var existing = get(target);
            if (existing.stored() != null && existing.stored().isSimilar(stack)) break;
            target = name + "-" + suffix;
            suffix++;
        }
        try {
            // A matching existing entry is reused as it is; only a free name causes a save and a
            // file rewrite.
            if (get(target) == null) save(target, stack);
        } catch (IOException exception) {
            logger.warning("Could not save item " + target + " to items.yml: " + exception.getMessage());
            // If saving fails, the full inline spec is returned, so the migrated mine still gets
            // the item.
            return new V2Migrator.Item(spec, stack.getAmount());
        }
        return new V2Migrator.Item(PREFIX + target, stack.getAmount());
    }

    private static ItemStack fromBukkitMap(Map<?, ?> serialized) {
        // The "==" key names the class for Bukkit's configuration deserialization. Any "==" in the
        // input is replaced, and the map is dumped and reloaded so that YamlConfiguration builds
        // the ItemStack.
        var marked = new LinkedHashMap<Object, Object>();
        marked.put("==", ItemStack.class.getName());
        serialized.forEach((key, value) -> {
            if (!"==".equals(key)) marked.put(key, value);
        });
        var holder = new YamlConfiguration();
        try {
            holder.loadFromString(new Yaml().dump(Map.of("item", marked)));
        } catch (InvalidConfigurationException exception) {
            throw new IllegalArgumentException("unreadable item");
        }
        ItemStack stack;
        try {
            // Deserialization errors are treated like an empty result and turned into the "unknown
            // item" error below, which names the map's type or id value.
            stack = holder.getItemStack("item");
        } catch (RuntimeException exception) {
            stack = null;
        }
        if (stack == null || stack.getType().isAir()) {
            throw new IllegalArgumentException("unknown item " + (serialized.get("type") != null ? serialized.get("type") : serialized.get("id")));
        }
        return stack;
    }

    /** The item's exact state as an item-command argument string. */
    public static String toGiveSyntax(ItemStack item) {
        var id = item.getType().getKey().asMinimalString();
        var meta = item.getItemMeta();
        var components = meta == null ? "" : meta.getAsComponentString();
        // An empty component string "[]" means the item carries no components, so it renders as
        // the bare id; otherwise the component block is appended to the id.
        return components.equals("[]") ? id : id + components;
    }

    private void write() throws IOException {
        var yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
                "Items saved with /cm item save <name>. Use them in mine files as \"@name\", e.g. item: \"@rare_pickaxe\".",
                "To change an item, hold the new version and save it again under the same name."));
        yaml.set("format-version", 1);
        // Every entry is written in the sectioned items.<name>.item form, whichever form it was
        // read from; a stored stack wins over its string.
        entries.forEach((name, entry) -> yaml.set("items." + name + ".item",
                entry.stored() != null ? entry.stored() : entry.giveSyntax()));
        // The file is written to a .tmp sibling first and then renamed over items.yml; if the
        // rename fails, Files.move with REPLACE_EXISTING is tried.
        var temp = new File(file.getParentFile(), file.getName() + ".tmp");
        yaml.save(temp);
        if (!temp.renameTo(file)) {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
