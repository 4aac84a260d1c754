// Stand-in: services by type; the one of highest priority is handed out.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, plugin, priority));
    }

    /** Drops the services of a plug-in that is disabled. */
    public synchronized void unregisterAll(Plugin plugin) {
        providers.removeIf(p -> p.getPlugin() == plugin);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.stream().filter(p -> p.getService() == service)
                .max(Comparator.comparing(RegisteredServiceProvider::getPriority)).orElse(null);
    }
}
