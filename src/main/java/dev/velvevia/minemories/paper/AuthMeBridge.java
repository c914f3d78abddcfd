/*
 * Detects whether the AuthMe plugin is enabled and, by reflection, binds its static API instance
 * and its per-player authentication check once, at construction. isAuthenticated then replays that
 * bound call. When the plugin is absent or its API could not be bound, every player counts as
 * authenticated; a call that fails at check time counts as not authenticated.
 */
package dev.velvevia.minemories.paper;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

final class AuthMeBridge {
    private final boolean available;
    private final Object api;
    private final Method isAuthenticated;

    AuthMeBridge(PluginManager plugins, Logger logger) {
        Object api = null;
        Method method = null;
        boolean available = plugins.isPluginEnabled("AuthMe");
        if (available) {
            try {
                Class<?> apiClass = Class.forName("fr.xephi.authme.api.v3.AuthMeApi");
                api = apiClass.getMethod("getInstance").invoke(null);
                method = apiClass.getMethod("isAuthenticated", Player.class);
            } catch (ReflectiveOperationException error) {
                // A reflective failure downgrades the bridge to unavailable, so later checks let
                // players through instead of invoking a null method.
                available = false;
                logger.warning("AuthMe está instalado, pero su API no es compatible: " + error.getClass().getSimpleName());
            }
        }
        this.available = available;
        this.api = api;
        this.isAuthenticated = method;
    }

    boolean isAuthenticated(Player player) {
        if (!available) return true;
        try {
            // Boolean.TRUE.equals turns a null or non-Boolean return value into false.
            return Boolean.TRUE.equals(isAuthenticated.invoke(api, player));
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
}
