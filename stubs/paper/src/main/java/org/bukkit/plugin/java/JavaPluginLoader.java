// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

/** Creates plugins from their plugin.yml, each in a class loader of its own, and enables or disables them. */
public final class JavaPluginLoader {
    private final Server server;
    private final Handler logHandler;
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();

    public JavaPluginLoader(Server server, Handler logHandler) {
        this.server = server;
        this.logHandler = logHandler;
    }

    /** The source is a plugin jar or a folder laid out like one; the data folder is pluginsFolder/name. */
    public JavaPlugin loadPlugin(File source, File pluginsFolder) throws IOException, ReflectiveOperationException {
        PluginClassLoader loader = new PluginClassLoader(source, getClass().getClassLoader(), loaders);
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) throw new IOException(source + " has no plugin.yml");
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream input = descriptor.openStream()) {
            description.loadFromString(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        Class<?> main = loader.loadClass(description.getString("main", ""));
        JavaPlugin plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getString("name", "")), loader, logHandler);
        loaders.add(loader);
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) { plugin.setEnabled(true); }

    public void disablePlugin(JavaPlugin plugin) { plugin.setEnabled(false); }
}
