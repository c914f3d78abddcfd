// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.map;

/** 128 by 128 pixels, each a map palette index. */
public interface MapCanvas {
    MapView getMapView();
    void setPixel(int x, int y, byte color);
    byte getPixel(int x, int y);
}
