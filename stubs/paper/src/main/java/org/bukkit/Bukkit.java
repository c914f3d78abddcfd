// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.map.MapView;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Static calls forward to the stored Server and fail with a NullPointerException before setServer
 * runs; unlike Bukkit, a second setServer call does not throw.
 */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    /** Set by the host when it starts; a new host replaces the previous one. */
    public static void setServer(Server value) { server = value; }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World getWorld(UUID id) { return server.getWorld(id); }
    public static MapView createMap(World world) { return server.createMap(world); }
    public static MapView getMap(int id) { return server.getMap(id); }
    public static boolean addRecipe(Recipe recipe) { return server.addRecipe(recipe); }
    public static boolean removeRecipe(NamespacedKey key) { return server.removeRecipe(key); }
    public static Recipe getRecipe(NamespacedKey key) { return server.getRecipe(key); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
}
