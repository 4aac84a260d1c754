package org.bukkit.event; public interface Cancellable {}
