package org.bukkit.inventory; public enum ItemFlag { X }
