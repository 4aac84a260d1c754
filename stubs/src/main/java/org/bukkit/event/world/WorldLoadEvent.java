package org.bukkit.event.world; public class WorldLoadEvent {}
