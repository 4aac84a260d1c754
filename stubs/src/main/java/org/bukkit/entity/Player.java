package org.bukkit.entity; public class Player {}
