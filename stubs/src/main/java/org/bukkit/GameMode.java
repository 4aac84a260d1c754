package org.bukkit; public enum GameMode { X }
