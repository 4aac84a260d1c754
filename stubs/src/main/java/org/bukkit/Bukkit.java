package org.bukkit; public class Bukkit {}
