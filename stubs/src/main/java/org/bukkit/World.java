package org.bukkit; public class World {}
