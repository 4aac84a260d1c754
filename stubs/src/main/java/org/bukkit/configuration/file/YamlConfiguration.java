package org.bukkit.configuration.file; public class YamlConfiguration {}
