package org.bukkit.inventory; public class Inventory {}
