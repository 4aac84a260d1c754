package org.bukkit; public class NamespacedKey {}
