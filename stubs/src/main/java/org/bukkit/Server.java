package org.bukkit; public class Server {}
