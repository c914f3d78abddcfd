// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** The permission of plugin.yml is checked here; a false result sends the usage of plugin.yml. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled owner or an unset executor gives false here, where Bukkit throws a
        // CommandException or falls back to the owning plugin as executor.
        if (!owner.isEnabled() || executor == null) return false;
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && getUsage() != null) sender.sendMessage(getUsage().replace("<command>", label));
        return handled;
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        if (completer == null || (getPermission() != null && !sender.hasPermission(getPermission()))) return List.of();
        List<String> result = completer.onTabComplete(sender, this, label, args);
        return result == null ? List.of() : result;
    }
}
