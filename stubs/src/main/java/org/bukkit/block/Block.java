package org.bukkit.block; public class Block {}
