package org.bukkit.event.player; public class PlayerEvent {}
