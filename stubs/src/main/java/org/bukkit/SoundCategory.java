package org.bukkit; public enum SoundCategory { X }
