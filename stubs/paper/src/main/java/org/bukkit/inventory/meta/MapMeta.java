// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    MapView getMapView();
    void setMapView(MapView map);
}
