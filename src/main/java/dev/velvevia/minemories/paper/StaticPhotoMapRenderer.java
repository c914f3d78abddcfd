package dev.velvevia.minemories.paper;

import dev.velvevia.minemories.common.MapPaletteCodec;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * Draws a fixed 128×128 photo of map-palette indexes, row by row. The photo never changes, so the
 * renderer is not contextual and every player sees the same canvas.
 */
final class StaticPhotoMapRenderer extends MapRenderer {
    private final byte[] pixels;

    StaticPhotoMapRenderer(byte[] pixels) {
        super(false);
        this.pixels = pixels.clone();
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        for (int y = 0; y < MapPaletteCodec.MAP_SIZE; y++) {
            for (int x = 0; x < MapPaletteCodec.MAP_SIZE; x++) {
                canvas.setPixel(x, y, pixels[y * MapPaletteCodec.MAP_SIZE + x]);
            }
        }
    }
}
