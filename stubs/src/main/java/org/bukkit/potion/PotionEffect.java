package org.bukkit.potion; public class PotionEffect {}
