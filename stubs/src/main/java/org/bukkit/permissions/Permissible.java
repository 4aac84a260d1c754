package org.bukkit.permissions; public interface Permissible {}
