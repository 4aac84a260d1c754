// Stand-in: Bukkit's YamlConfigurationOptions — the header lines and whether defaults are copied in on save.
package org.bukkit.configuration.file;

import java.util.List;

public class YamlConfigurationOptions {

    private boolean copyDefaults;
    private List<String> header = List.of();

    YamlConfigurationOptions() {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    /** Header as one text; lines are split at newlines. */
    public YamlConfigurationOptions header(String value) {
        header = value == null ? List.of() : List.of(value.split("\n"));
        return this;
    }

    public YamlConfigurationOptions setHeader(List<String> lines) {
        header = lines == null ? List.of() : List.copyOf(lines);
        return this;
    }

    public List<String> getHeader() {
        return header;
    }
}
