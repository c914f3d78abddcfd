// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    boolean isPluginEnabled(String name);
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
    void registerEvents(Listener listener, Plugin plugin);
    /** The host's side of HandlerList.unregisterAll. */
    void unregisterEvents(Listener listener);
    void callEvent(Event event);
}
