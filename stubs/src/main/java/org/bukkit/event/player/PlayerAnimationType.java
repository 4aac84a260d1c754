package org.bukkit.event.player; public enum PlayerAnimationType { X }
