// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
