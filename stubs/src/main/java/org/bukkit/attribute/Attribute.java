package org.bukkit.attribute; public enum Attribute { X }
