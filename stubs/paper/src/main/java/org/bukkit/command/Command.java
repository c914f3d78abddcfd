// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private String permission;
    private String usage;

    /**
     * Usage starts null here; Bukkit starts it as "/" plus the name.
     */
    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public String getUsage() { return usage; }
    public void setUsage(String usage) { this.usage = usage; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
