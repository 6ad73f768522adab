// Stand-in for the Bukkit API's PluginDescriptionFile: a plug-in's plugin.yml (name, version, main
// class, hard dependencies, commands).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final Map<String, Map<String, Object>> commands;

    /** Reads plugin.yml from [stream]; `name` and `main` must be there. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml().load(stream);
        if (!(loaded instanceof Map<?, ?> yaml)) throw new IllegalArgumentException("plugin.yml is not a mapping");
        name = text(yaml.get("name"), "name");
        main = text(yaml.get("main"), "main");
        version = yaml.get("version") == null ? "" : yaml.get("version").toString();
        depend = yaml.get("depend") instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
        commands = new LinkedHashMap<>();
        if (yaml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, body) -> commands.put(String.valueOf(command),
                    body instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of()));
        }
    }

    private static String text(Object value, String key) {
        if (value == null || value.toString().isBlank()) throw new IllegalArgumentException("plugin.yml has no " + key);
        return value.toString();
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    /** `name vversion`, as servers print it. */
    public String getFullName() { return name + " v" + version; }

    public String getMain() { return main; }

    /** The plug-ins this one cannot load without. */
    public List<String> getDepend() { return depend; }

    /** Each declared command with its settings (`permission`, `description`, ...). */
    public Map<String, Map<String, Object>> getCommands() { return commands; }
}
