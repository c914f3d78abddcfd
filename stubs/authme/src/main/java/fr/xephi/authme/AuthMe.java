// Stand-in for the AuthMe plugin (see README.md): only what Minemories' bridge looks up, and a console command to log players in and out.
package fr.xephi.authme;

import fr.xephi.authme.api.v3.AuthMeApi;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/** Keeps who is logged in; "authme login NAME" and "authme logout NAME" change it. */
public final class AuthMe extends JavaPlugin implements CommandExecutor {
    private final Set<String> loggedIn = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        getCommand("authme").setExecutor(this);
        AuthMeApi.setPlugin(this);
    }

    @Override
    public void onDisable() {
        AuthMeApi.setPlugin(null);
        loggedIn.clear();
    }

    public boolean isLoggedIn(String player) { return loggedIn.contains(player.toLowerCase(Locale.ROOT)); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 2 || !List.of("login", "logout").contains(args[0])) return false;
        String player = args[1].toLowerCase(Locale.ROOT);
        if (args[0].equals("login")) loggedIn.add(player);
        else loggedIn.remove(player);
        sender.sendMessage(args[1] + (args[0].equals("login") ? " logged in." : " logged out."));
        return true;
    }
}
