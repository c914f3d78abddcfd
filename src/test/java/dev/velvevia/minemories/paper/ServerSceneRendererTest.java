/*
 * Renders a player's view with a stone block ahead at day and at night. The block pixel must come
 * out dark and nearly gray, the open sky must match a fixed day color, and the map pixels must be
 * valid palette indexes. At time 18000 only the sky color changes, while the block keeps exactly
 * its daytime color.
 */
package dev.velvevia.minemories.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velvevia.minemories.common.MapPaletteCodec;
import dev.velvevia.minemories.stubs.StubPlayer;
import dev.velvevia.minemories.stubs.StubServer;
import dev.velvevia.minemories.stubs.StubWorld;

import java.awt.Color;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerSceneRendererTest {
    @TempDir Path folder;

    @Test
    void aBlockAheadIsDrawnAndTheSkyWhereNothingIsHit() {
        StubServer host = new StubServer(folder.toFile());
        StubWorld world = host.createWorld("world");
        // The player stands at 0.5, 64, 0.5 facing yaw 0 (positive z) with a level pitch, so the
        // block at z 3 and eye level is straight ahead.
        world.setBlock(0, 65, 3, Material.STONE);
        StubPlayer player = host.join("Alex");
        player.teleport(new Location(world, 0.5, 64, 0.5, 0F, 0F));
        Settings settings = Settings.load(new YamlConfiguration());

        ServerSceneRenderer.Rendered day = ServerSceneRenderer.render(ServerSceneRenderer.capture(player, settings));
        Color block = new Color(day.image().getRGB(64, 58));
        assertTrue(Math.abs(block.getRed() - block.getBlue()) < 20 && block.getRed() < 120, block.toString());
        assertEquals(new Color(104, 158, 214), new Color(day.image().getRGB(5, 5)));
        assertTrue(MapPaletteCodec.valid(day.mapPixels()));

        // Time 18000 is midnight in Minecraft.
        world.setTime(18_000);
        ServerSceneRenderer.Rendered night = ServerSceneRenderer.render(ServerSceneRenderer.capture(player, settings));
        assertEquals(new Color(22, 29, 55), new Color(night.image().getRGB(5, 5)));
        assertEquals(block, new Color(night.image().getRGB(64, 58)));
    }
}
