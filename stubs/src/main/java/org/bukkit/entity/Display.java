package org.bukkit.entity; public class Display {}
