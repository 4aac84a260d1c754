package org.bukkit.attribute; public class AttributeModifier {}
