package org.bukkit; public class Color {}
