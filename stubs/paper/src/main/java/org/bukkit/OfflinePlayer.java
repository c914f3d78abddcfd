// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    boolean hasPlayedBefore();
    Player getPlayer();
}
