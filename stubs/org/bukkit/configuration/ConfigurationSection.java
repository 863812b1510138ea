// Stand-in for Bukkit's ConfigurationSection.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    int getInt(String path);
    int getInt(String path, int def);
    String getString(String path);
    String getString(String path, String def);
    double getDouble(String path, double def);
    List<String> getStringList(String path);
    ConfigurationSection getConfigurationSection(String path);
    void set(String path, Object value);
}
