package org.bukkit; public interface Tag<T> {}
