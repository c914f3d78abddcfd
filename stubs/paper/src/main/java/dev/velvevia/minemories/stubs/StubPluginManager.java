// Stand-in for the Paper server (the host; see README.md): does the host's part for Minemories' calls.
package dev.velvevia.minemories.stubs;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/** Loads plugins by their plugin.yml, enables them after their (soft) dependencies and passes events to their handlers. */
final class StubPluginManager implements PluginManager {
    private final StubServer server;
    private final JavaPluginLoader loader;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();

    StubPluginManager(StubServer server, JavaPluginLoader loader) {
        this.server = server;
        this.loader = loader;
    }

    /** Creates the plugin and registers the commands of its plugin.yml. */
    JavaPlugin load(File source) throws Exception {
        JavaPlugin plugin = loader.loadPlugin(source, server.getPluginsFolder());
        plugins.add(plugin);
        ConfigurationSection commands = plugin.getDescription().getConfigurationSection("commands");
        if (commands != null) {
            for (String name : commands.getKeys(false)) {
                PluginCommand command = new PluginCommand(name, plugin);
                command.setPermission(commands.getString(name + ".permission", null));
                command.setUsage(commands.getString(name + ".usage", null));
                server.registerCommand(command);
            }
        }
        return plugin;
    }

    /** Enables, in rounds, each plugin whose installed dependencies and soft dependencies are already enabled. */
    void enableAll() {
        List<JavaPlugin> waiting = new ArrayList<>(plugins);
        boolean progress = true;
        while (!waiting.isEmpty() && progress) {
            progress = waiting.removeIf(plugin -> {
                // Dependencies only order enabling here: a plugin whose hard dependency is not
                // installed is still enabled, while the server refuses to load it, and loadbefore
                // is not read.
                List<String> needs = new ArrayList<>(plugin.getDescription().getStringList("depend"));
                needs.addAll(plugin.getDescription().getStringList("softdepend"));
                if (needs.stream().anyMatch(name -> waiting.stream().anyMatch(other -> other.getName().equals(name)))) return false;
                enablePlugin(plugin);
                return true;
            });
        }
    }

    void disableAll() {
        List<JavaPlugin> reverse = new ArrayList<>(plugins);
        Collections.reverse(reverse);
        reverse.forEach(this::disablePlugin);
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.log(Level.INFO, "Enabling " + plugin.getName());
        try {
            loader.enablePlugin((JavaPlugin) plugin);
        } catch (RuntimeException | Error error) {
            server.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + ": " + error);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            server.log(Level.INFO, "Disabling " + plugin.getName());
            try {
                loader.disablePlugin((JavaPlugin) plugin);
            } catch (RuntimeException | Error error) {
                server.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName() + ": " + error);
            }
        }
        handlers.removeIf(registration -> registration.plugin() == plugin);
        server.forget(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public Plugin[] getPlugins() { return plugins.toArray(Plugin[]::new); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** The public methods marked @EventHandler that take one event. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, so a private or protected handler that the server would
        // register is skipped here.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Registration(listener, plugin, method, handler.priority(), handler.ignoreCancelled()));
        }
    }

    @Override
    public void unregisterEvents(Listener listener) {
        handlers.removeIf(registration -> registration.listener() == listener);
    }

    /** Handlers whose parameter takes the event run by priority; ignoreCancelled ones skip a cancelled event. */
    @Override
    public void callEvent(Event event) {
        List<Registration> ordered = new ArrayList<>(handlers);
        ordered.sort(Comparator.comparing(Registration::priority));
        for (Registration registration : ordered) {
            if (!registration.method().getParameterTypes()[0].isInstance(event)) continue;
            if (registration.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException error) {
                server.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + registration.plugin().getName() + ": " + error.getCause());
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /** A permission's default from the plugin.yml that declares it (true, false, op or not op); otherwise operators have it. */
    boolean permissionDefault(String permission, boolean op) {
        for (JavaPlugin plugin : plugins) {
            ConfigurationSection declared = plugin.getDescription().getConfigurationSection("permissions");
            if (declared instanceof MemorySection section && section.getValues(false).get(permission) instanceof Map<?, ?> values
                    && values.get("default") != null) {
                // Only these spellings are read; other names the server accepts for op or not op,
                // such as notop or admin, fall to false here.
                return switch (String.valueOf(values.get("default")).toLowerCase(Locale.ROOT)) {
                    case "true" -> true;
                    case "op" -> op;
                    case "not op" -> !op;
                    default -> false;
                };
            }
        }
        return op;
    }

    private record Registration(Listener listener, Plugin plugin, Method method, EventPriority priority, boolean ignoreCancelled) {
    }
}
