// Stand-in for Bukkit's YamlConfiguration: loads a YAML file through snakeyaml, every key as a String.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    YamlConfiguration(Map<String, Object> map) { super(map); }

    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.exists()) return new YamlConfiguration(new LinkedHashMap<>());
        try {
            // Read or parse errors throw here; Bukkit logs them and returns an empty
            // configuration.
            Object root = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            return new YamlConfiguration(root instanceof Map<?, ?> map ? stringKeys(map) : new LinkedHashMap<>());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            result.put(String.valueOf(e.getKey()), e.getValue() instanceof Map<?, ?> child ? stringKeys(child) : e.getValue());
        }
        return result;
    }
}
