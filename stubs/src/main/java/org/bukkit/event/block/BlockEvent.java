package org.bukkit.event.block; public class BlockEvent {}
