// Stand-in for the Bukkit API (stubs/): a plugin's settings, YAML read and written through SnakeYAML, with dotted
// paths. A path missing from the file takes the caller's default or, where the caller gives none, the defaults
// (the plugin jar's config.yml).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values;
    private final FileConfiguration defaults;

    private FileConfiguration(Map<String, Object> values, FileConfiguration defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    public static FileConfiguration load(InputStream in, FileConfiguration defaults) {
        Map<String, Object> values = in == null ? null : new Yaml().load(in);
        return new FileConfiguration(values == null ? new LinkedHashMap<>() : values, defaults);
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(values, writer);
        }
    }

    public Object get(String path, Object def) {
        Object node = values;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) {
                return def;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node == null ? def : node;
    }

    public Object get(String path) {
        return get(path, defaults == null ? null : defaults.get(path));
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = values;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) {
                section.put(keys[i], new LinkedHashMap<String, Object>());
            }
            section = (Map<String, Object>) section.get(keys[i]);
        }
        // In this stub, a null value is stored under the key, unlike Bukkit, which removes the
        // key.
        section.put(keys[keys.length - 1], value);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean value && value;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number value ? value.doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) {
                if (value != null) {
                    // In this stub, any non-null element is added as its text, unlike Bukkit,
                    // which keeps only strings and primitive wrappers such as numbers and
                    // booleans.
                    list.add(value.toString());
                }
            }
        }
        return list;
    }
}
