// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    boolean isSneaking();
    void setSneaking(boolean sneaking);
    int getLevel();
    Location getEyeLocation();
    boolean teleport(Location location);
    boolean hasActiveItem();
    EquipmentSlot getActiveItemHand();
    void clearActiveItem();
    void playSound(Location location, Sound sound, float volume, float pitch);
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    Set<String> getListeningPluginChannels();
    boolean isOp();
    void setOp(boolean op);
}
