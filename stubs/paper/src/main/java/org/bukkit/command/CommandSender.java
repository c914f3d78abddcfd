// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String permission);
}
