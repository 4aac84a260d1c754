package org.bukkit.configuration; public class InvalidConfigurationException {}
