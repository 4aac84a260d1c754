package org.bukkit.potion; public class PotionEffectType {}
