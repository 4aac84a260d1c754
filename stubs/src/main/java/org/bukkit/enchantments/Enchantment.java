package org.bukkit.enchantments; public class Enchantment {}
