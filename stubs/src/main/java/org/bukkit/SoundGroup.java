package org.bukkit; public class SoundGroup {}
