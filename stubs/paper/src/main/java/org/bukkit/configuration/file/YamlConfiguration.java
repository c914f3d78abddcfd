// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    /** A file that is missing gives an empty configuration; one that does not parse is logged and left empty. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        if (file.isFile()) {
            try {
                configuration.load(file);
            } catch (IOException | RuntimeException error) {
                Logger.getLogger("Server").severe("Cannot load " + file + ": " + error.getMessage());
            }
        }
        return configuration;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options).dump(map);
    }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        if (loaded instanceof Map<?, ?> values) map.putAll(stringKeys(values));
    }

    /** YAML keys such as channel ids may parse as numbers; paths are always strings. */
    private static Map<String, Object> stringKeys(Map<?, ?> values) {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> result.put(String.valueOf(key), value instanceof Map<?, ?> child ? stringKeys(child) : value));
        return result;
    }
}
