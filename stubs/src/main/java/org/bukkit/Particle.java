package org.bukkit; public enum Particle { X }
