package org.bukkit; public enum Sound { X }
