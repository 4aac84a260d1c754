package org.bukkit.scheduler; public interface BukkitScheduler {}
