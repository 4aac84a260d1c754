package org.bukkit.entity; public class TextDisplay {}
