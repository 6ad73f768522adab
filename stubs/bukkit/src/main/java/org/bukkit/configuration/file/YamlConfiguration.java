// Stand-in for the Bukkit API's YamlConfiguration: a YAML file read into nested sections, looked
// up by dotted paths such as `proxies.velocity.enabled`.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
    private Map<?, ?> root = Map.of();

    /** Replaces this configuration with [file]'s contents; an empty file gives an empty one. */
    public void load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(reader);
            if (loaded != null && !(loaded instanceof Map)) throw new IOException("top level is not a mapping");
            root = loaded == null ? Map.of() : (Map<?, ?>) loaded;
        }
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    /** A scalar at [path] as text; null for a section, a list or nothing. */
    public String getString(String path) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? null : value.toString();
    }

    /** The scalars of the list at [path] as text; empty when there is no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null && !(item instanceof Map) && !(item instanceof List)) out.add(item.toString());
            }
        }
        return out;
    }

    private Object get(String path) {
        Object at = root;
        for (String part : path.split("\\.")) {
            if (!(at instanceof Map<?, ?> section)) return null;
            at = section.get(part);
        }
        return at;
    }
}
