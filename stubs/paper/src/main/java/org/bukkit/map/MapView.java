// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.map;

import java.util.List;

import org.bukkit.World;

public interface MapView {
    int getId();
    World getWorld();
    List<MapRenderer> getRenderers();
    void addRenderer(MapRenderer renderer);
    boolean removeRenderer(MapRenderer renderer);
    boolean isTrackingPosition();
    void setTrackingPosition(boolean tracking);
    boolean isUnlimitedTracking();
    void setUnlimitedTracking(boolean unlimited);
    boolean isLocked();
    void setLocked(boolean locked);
}
