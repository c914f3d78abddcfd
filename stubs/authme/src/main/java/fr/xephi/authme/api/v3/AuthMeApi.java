// Stand-in for the AuthMe plugin (see README.md): only what Minemories' bridge looks up, and a console command to log players in and out.
package fr.xephi.authme.api.v3;

import fr.xephi.authme.AuthMe;

import org.bukkit.entity.Player;

public final class AuthMeApi {
    private static volatile AuthMeApi instance;
    private final AuthMe plugin;

    private AuthMeApi(AuthMe plugin) {
        this.plugin = plugin;
    }

    /** Set while the plugin is enabled. */
    public static void setPlugin(AuthMe plugin) {
        instance = plugin == null ? null : new AuthMeApi(plugin);
    }

    public static AuthMeApi getInstance() { return instance; }

    public boolean isAuthenticated(Player player) { return plugin.isLoggedIn(player.getName()); }
}
