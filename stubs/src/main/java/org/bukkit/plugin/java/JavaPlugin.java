package org.bukkit.plugin.java; public class JavaPlugin {}
