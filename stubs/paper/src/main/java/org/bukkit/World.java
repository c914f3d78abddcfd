// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public interface World {
    String getName();
    UUID getUID();
    Environment getEnvironment();
    long getTime();
    void setTime(long time);
    boolean hasStorm();
    void setStorm(boolean storm);
    int getMinHeight();
    int getMaxHeight();
    boolean isChunkLoaded(int x, int z);
    void loadChunk(int x, int z);
    Chunk getChunkAt(int x, int z);
    Collection<Entity> getNearbyEntities(BoundingBox box);
    Item dropItemNaturally(Location location, ItemStack item);
    void playSound(Location location, Sound sound, float volume, float pitch);
    <T> void spawnParticle(Particle particle, Location location, int count, T data);

    /**
     * Bukkit also defines CUSTOM, so a switch over these three values is not exhaustive there.
     */
    enum Environment { NORMAL, NETHER, THE_END }
}
