package org.bukkit.scheduler; public class BukkitTask {}
