// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A plugin's main class; JavaPluginLoader creates it from plugin.yml and enables it. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private ConfigurationSection description;
    private File dataFolder;
    private PluginClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    final void init(Server server, ConfigurationSection description, File dataFolder, PluginClassLoader classLoader,
                    Handler logHandler) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = new Logger(getName(), null) { };
        this.logger.setUseParentHandlers(false);
        this.logger.addHandler(logHandler);
    }

    final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    /** plugin.yml as read by the loader. */
    public final ConfigurationSection getDescription() { return description; }

    @Override
    public final String getName() { return description.getString("name", ""); }

    @Override
    public final boolean isEnabled() { return enabled; }

    @Override
    public final File getDataFolder() { return dataFolder; }

    @Override
    public final Logger getLogger() { return logger; }

    @Override
    public final Server getServer() { return server; }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /**
     * Bukkit also lowercases the name and tries the plugin's name, a colon and the command; this
     * stub looks up the name only as given.
     */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Unlike Bukkit, this stub does not set the jar's config.yml as defaults, so keys missing from
     * the file read as absent.
     */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    /** Copies the jar's config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        URL resource = classLoader.findResource("config.yml");
        // A jar without config.yml makes this return silently here, where Bukkit throws instead.
        if (target.exists() || resource == null) return;
        try (InputStream input = resource.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(input, target.toPath());
        } catch (IOException error) {
            logger.severe("Could not save config.yml: " + error.getMessage());
        }
    }
}
