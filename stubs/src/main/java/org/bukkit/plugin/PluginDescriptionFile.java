// Stand-in: a plug-in's plugin.yml (name, version, main class, soft dependencies).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> softDepend;

    public PluginDescriptionFile(String name, String version, String main, List<String> softDepend) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.softDepend = softDepend;
    }

    @SuppressWarnings("unchecked")
    public static PluginDescriptionFile read(InputStream pluginYml) {
        Map<String, Object> map = new Yaml().load(pluginYml);
        return new PluginDescriptionFile(String.valueOf(map.get("name")), String.valueOf(map.get("version")),
                String.valueOf(map.get("main")), (List<String>) map.getOrDefault("softdepend", List.of()));
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getSoftDepend() { return softDepend; }
}
