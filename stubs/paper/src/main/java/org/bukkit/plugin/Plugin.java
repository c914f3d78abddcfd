// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();
    boolean isEnabled();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
    void onEnable();
    void onDisable();
}
