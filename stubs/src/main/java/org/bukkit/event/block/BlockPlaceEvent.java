package org.bukkit.event.block; public class BlockPlaceEvent {}
