// Stand-in for Bukkit's ServicesManager.
package org.bukkit.plugin;

import java.util.Collection;
import java.util.List;

public interface ServicesManager {
    Collection<Class<?>> getKnownServices();
    <T> List<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);
}
