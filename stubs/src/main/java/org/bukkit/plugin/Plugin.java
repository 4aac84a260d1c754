// Stand-in: a plug-in as the server and other plug-ins see it.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

public interface Plugin {

    String getName();

    File getDataFolder();

    Logger getLogger();

    YamlConfiguration getConfig();

    Server getServer();

    PluginDescriptionFile getDescription();

    /** Paper's name for the description. */
    default PluginDescriptionFile getPluginMeta() {
        return getDescription();
    }

    InputStream getResource(String path);

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();
}
