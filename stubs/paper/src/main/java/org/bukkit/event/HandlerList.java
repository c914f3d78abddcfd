// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.event;

import org.bukkit.Bukkit;

public final class HandlerList {
    private HandlerList() {
    }

    /** Removes every handler of the listener from the running server's plugin manager. */
    public static void unregisterAll(Listener listener) {
        Bukkit.getServer().getPluginManager().unregisterEvents(listener);
    }
}
