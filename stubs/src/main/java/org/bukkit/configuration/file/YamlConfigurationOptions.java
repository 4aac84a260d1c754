package org.bukkit.configuration.file; public class YamlConfigurationOptions {}
