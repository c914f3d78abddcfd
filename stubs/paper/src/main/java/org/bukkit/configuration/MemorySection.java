// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values kept in nested maps; a path walks them with dots, e.g. "limits.max-width". */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map;

    protected MemorySection(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof Map) {
                for (String child : section(entry.getValue()).getKeys(true)) keys.add(entry.getKey() + "." + child);
            }
        }
        return keys;
    }

    /** The section's own keys and values (only the shallow form is needed here). */
    public Map<String, Object> getValues(boolean deep) {
        // Nested sections come back as raw maps here, where Bukkit gives section objects and, with
        // deep set, adds each dotted child path.
        return new LinkedHashMap<>(map);
    }

    @Override
    public Object get(String path) {
        Object value = map;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> level)) return null;
            value = level.get(part);
        }
        return value;
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        // A nested section gives the default here, while Bukkit returns the section's text form;
        // any other value becomes text in both.
        return value == null || value instanceof Map ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> values = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object value : list) if (value != null && !(value instanceof Map)) values.add(value.toString());
        }
        return values;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? section(value) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> level = map;
        for (int index = 0; index < parts.length - 1; index++) {
            Object next = level.get(parts[index]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                level.put(parts[index], next);
            }
            level = (Map<String, Object>) next;
        }
        if (value == null) level.remove(parts[parts.length - 1]);
        else level.put(parts[parts.length - 1], value);
    }

    @SuppressWarnings("unchecked")
    private static MemorySection section(Object value) {
        return new MemorySection((Map<String, Object>) value);
    }
}
