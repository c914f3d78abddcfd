// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    World getWorld(String name);
    World getWorld(UUID id);
    MapView createMap(World world);
    MapView getMap(int id);
    boolean addRecipe(Recipe recipe);
    boolean removeRecipe(NamespacedKey key);
    Recipe getRecipe(NamespacedKey key);
    boolean dispatchCommand(CommandSender sender, String line);
    PluginCommand getPluginCommand(String name);
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    Messenger getMessenger();
}
