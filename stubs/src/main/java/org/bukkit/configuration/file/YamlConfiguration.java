// Stand-in: Bukkit's YamlConfiguration — a root section read from and written to YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {

    /** The "==" key names the class a map is deserialized into. */
    private static final String TYPE_KEY = "==";

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    protected boolean copiesDefaults() {
        return options.copyDefaults();
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new YamlConfiguration();
        defaults.set(path, value);
    }

    /** Reads the file; a missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (NoSuchFileException | java.io.FileNotFoundException missing) {
            // A missing file simply leaves the configuration empty.
        } catch (IOException | InvalidConfigurationException exception) {
            // Load failures are printed to standard error here, whereas Bukkit reports them
            // through its server logger.
            System.err.println("Cannot load " + file + ": " + exception.getMessage());
        }
        return config;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /** Replaces the contents with the YAML document's; the root must be a map. */
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        Object values = root == null ? Map.of() : fromYaml(root);
        map.clear();
        ((Map<?, ?>) values).forEach((key, value) -> set(String.valueOf(key), value));
    }

    /** Turns "==" maps naming ItemStack into items; other maps keep string keys. */
    private static Object fromYaml(Object value) {
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(item -> out.add(fromYaml(item)));
            return out;
        }
        if (!(value instanceof Map<?, ?> values)) return value;
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(String.valueOf(k), fromYaml(v)));
        // Only ItemStack maps are rebuilt into objects here, while Bukkit rebuilds any class
        // registered for configuration serialization.
        if (!ItemStack.class.getName().equals(out.get(TYPE_KEY))) return out;
        Map<String, Object> fields = new LinkedHashMap<>(out);
        fields.remove(TYPE_KEY);
        try {
            return ItemStack.deserialize(fields);
        } catch (RuntimeException exception) {
            System.err.println("Could not read item " + fields + ": " + exception);
            return new Unreadable(fields);
        }
    }

    public String saveToString() {
        if (options.copyDefaults() && defaults != null) {
            for (String key : defaults.getKeys(true)) {
                Object value = defaults.get(key, null);
                if (!(value instanceof ConfigurationSection) && get(key, null) == null) set(key, value);
            }
        }
        StringBuilder out = new StringBuilder();
        for (String line : options.getHeader()) {
            out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        if (out.length() > 0) out.append('\n');
        if (map.isEmpty()) return out.toString();
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        return out.append(new Yaml(dumper).dump(toYaml(this))).toString();
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Sections and maps as plain maps, items as their serialized map with "==" first. */
    private static Object toYaml(Object value) {
        if (value instanceof ItemStack stack) return marked(stack.serialize());
        if (value instanceof Unreadable unreadable) return marked(unreadable.map());
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) out.put(key, toYaml(section.get(key, null)));
            return out;
        }
        if (value instanceof Map<?, ?> values) {
            Map<String, Object> out = new LinkedHashMap<>();
            values.forEach((k, v) -> out.put(String.valueOf(k), toYaml(v)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(item -> out.add(toYaml(item)));
            return out;
        }
        return value;
    }

    private static Map<String, Object> marked(Map<String, Object> fields) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put(TYPE_KEY, ItemStack.class.getName());
        fields.forEach((k, v) -> {
            if (!TYPE_KEY.equals(k)) out.put(k, toYaml(v));
        });
        return out;
    }
}
