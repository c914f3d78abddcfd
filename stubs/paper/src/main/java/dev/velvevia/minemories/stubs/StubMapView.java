// Stand-in for the Paper server (the host; see README.md): does the host's part for Minemories' calls.
package dev.velvevia.minemories.stubs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/** A map with its renderers; render() gives what the map shows a player. */
public final class StubMapView implements MapView {
    private final int id;
    private final World world;
    /**
     * Starts empty, unlike the server, whose map views come with a renderer that draws the world's
     * own map data.
     */
    private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();
    private boolean trackingPosition = true;
    private boolean unlimitedTracking;
    private boolean locked;

    StubMapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    /** Every renderer draws in turn on a blank canvas of 128 by 128 palette indexes, row by row. */
    public byte[] render(Player player) {
        Canvas canvas = new Canvas();
        renderers.forEach(renderer -> renderer.render(this, canvas, player));
        return canvas.pixels.clone();
    }

    @Override public int getId() { return id; }
    @Override public World getWorld() { return world; }
    @Override public List<MapRenderer> getRenderers() { return List.copyOf(renderers); }
    @Override public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }
    @Override public boolean isTrackingPosition() { return trackingPosition; }
    @Override public void setTrackingPosition(boolean value) { trackingPosition = value; }
    @Override public boolean isUnlimitedTracking() { return unlimitedTracking; }
    @Override public void setUnlimitedTracking(boolean value) { unlimitedTracking = value; }
    @Override public boolean isLocked() { return locked; }
    @Override public void setLocked(boolean value) { locked = value; }

    @Override
    public void addRenderer(MapRenderer renderer) {
        renderers.add(renderer);
        renderer.initialize(this);
    }

    private final class Canvas implements MapCanvas {
        private final byte[] pixels = new byte[128 * 128];

        @Override public MapView getMapView() { return StubMapView.this; }
        @Override public byte getPixel(int x, int y) { return pixels[y * 128 + x]; }

        @Override
        public void setPixel(int x, int y, byte color) {
            if (x >= 0 && y >= 0 && x < 128 && y < 128) pixels[y * 128 + x] = color;
        }
    }
}
