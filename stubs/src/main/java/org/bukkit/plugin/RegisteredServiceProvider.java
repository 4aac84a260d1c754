// Stand-in: a service registered by a plug-in, such as Vault's economy.
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> getService, T getProvider, Plugin getPlugin, ServicePriority getPriority) {
}
