package org.bukkit.configuration; public class ConfigurationSection {}
