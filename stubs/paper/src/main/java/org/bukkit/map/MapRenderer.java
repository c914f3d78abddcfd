// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.map;

import org.bukkit.entity.Player;

/** Draws a map; a contextual renderer draws each player their own canvas. */
public abstract class MapRenderer {
    private final boolean contextual;

    public MapRenderer() {
        this(false);
    }

    public MapRenderer(boolean contextual) {
        this.contextual = contextual;
    }

    public final boolean isContextual() { return contextual; }

    public void initialize(MapView map) {
    }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
