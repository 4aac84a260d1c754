package org.bukkit.block.data; public class BlockData {}
