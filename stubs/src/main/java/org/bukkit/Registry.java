package org.bukkit; public interface Registry<T> {}
