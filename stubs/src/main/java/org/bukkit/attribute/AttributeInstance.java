package org.bukkit.attribute; public class AttributeInstance {}
