package org.bukkit.event; public class Event {}
