// Stand-in for Bukkit's FileConfiguration (and the MemorySection it extends): a tree of maps read by dotted paths, saved as YAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@SuppressWarnings("unchecked")
public abstract class FileConfiguration implements ConfigurationSection {
    private final Map<String, Object> map;

    FileConfiguration(Map<String, Object> map) { this.map = map; }

    private Object get(String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            // A nested section comes back here as a plain Map, not as a ConfigurationSection the
            // way Bukkit returns it.
            if (!(value instanceof Map<?, ?> section)) return null;
            value = section.get(key);
        }
        return value;
    }

    /** The plugin lists only a section's own keys, so deep listing is left out. */
    @Override public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }

    /**
     * No defaults exist here, so a missing key gives 0; Bukkit first falls back to the defaults
     * section.
     */
    @Override public int getInt(String path) { return getInt(path, 0); }
    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    @Override public String getString(String path) { return getString(path, null); }
    @Override public String getString(String path, String def) { Object value = get(path); return value == null ? def : value.toString(); }
    @Override public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    @Override public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Any non-null element becomes text here; Bukkit keeps only strings and primitive
        // wrappers.
        if (get(path) instanceof List<?> values) for (Object value : values) if (value != null) list.add(value.toString());
        return list;
    }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> section ? new YamlConfiguration((Map<String, Object>) section) : null;
    }

    @Override public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = map;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = section.get(keys[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                section.put(keys[i], next);
            }
            section = (Map<String, Object>) next;
        }
        if (value == null) section.remove(keys[keys.length - 1]);
        else section.put(keys[keys.length - 1], value);
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(map), StandardCharsets.UTF_8);
    }
}
