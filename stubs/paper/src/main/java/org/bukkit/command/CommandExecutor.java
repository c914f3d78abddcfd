// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
