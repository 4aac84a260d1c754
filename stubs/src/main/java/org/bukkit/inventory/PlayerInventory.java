package org.bukkit.inventory; public class PlayerInventory {}
