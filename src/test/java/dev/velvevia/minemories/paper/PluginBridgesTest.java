/*
 * Runs the whole plugin in a TestServer next to a DiscordSRV or AuthMe plugin jar and checks how
 * the bridges behave. The DiscordSRV test writes that plugin's config, with a writable main
 * channel, a channel that cannot talk, and a linked account for one player. It then publishes a
 * photo and reads the files written under its messages folder. The AuthMe test shows that both
 * client tickets and server-side shots wait for the login command.
 */
package dev.velvevia.minemories.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velvevia.minemories.common.Protocol;
import dev.velvevia.minemories.stubs.StubPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.event.block.Action;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 18 and 19 of shared/jobs.md, with the DiscordSRV and AuthMe stand-ins in the plugins folder. */
class PluginBridgesTest {
    /**
     * Channel IDs used as keys in the DiscordSRV config written below; MAIN has can-talk true and
     * MUTED has can-talk false.
     */
    private static final String MAIN = "100000000000000001";
    private static final String MUTED = "100000000000000002";
    @TempDir Path root;

    @Test
    void discordSrvPublishesToItsChannelAndRequiresALinkedAccount() throws Exception {
        // Computes the offline-mode UUID for the name, so that the linked-accounts entry matches
        // the player who joins as Alex.
        UUID alexId = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8));
        Path folder = Files.createDirectories(root.resolve("plugins/DiscordSRV"));
        Files.writeString(folder.resolve("config.yml"), "main-channel: '" + MAIN + "'\nchannels:\n  '" + MAIN
                + "': {can-talk: true}\n  '" + MUTED + "': {can-talk: false}\nlinked-accounts:\n  " + alexId + ": '424242'\n");
        // Linking is required for publishing, and the zero cooldown lets the several shots in this
        // test run back to back.
        Map<String, Object> config = Map.of("discordsrv.require-linked-account", true, "limits.cooldown-seconds", 0);
        try (TestServer server = new TestServer(root, config, "DiscordSRV")) {
            assertTrue(server.command("minemories status").contains(
                    "§7Discord: §fbot de DiscordSRV (canal principal)§7 · vinculación DiscordSRV: §fdisponible"));
            // Bob has no linked account, so a ticket that asks to publish is refused before any
            // upload.
            StubPlayer bob = server.withLoadedCamera("Bob", true);
            assertEquals("Debes vincular tu cuenta mediante DiscordSRV antes de publicar.",
                    server.ticket(bob, server.shoot(bob), true).message());

            StubPlayer alex = server.withLoadedCamera("Alex", true);
            // The upload carries a 320 by 240 JPEG, 16384 Instax palette bytes and a 262144-byte
            // mural, and is published to the main channel.
            Protocol.UploadResult result = server.upload(alex, server.ticket(alex, server.shoot(alex), true).token(),
                    TestServer.jpeg(320, 240), TestServer.pixels(16384, 1), TestServer.pixels(262144, 1), "Hola");
            assertEquals("Instax impresa y publicada en Discord.", result.message());
            // Sorting the names puts the JPEG attachment first and the embed text second, so
            // exactly these two files are expected.
            List<Path> sent = Files.list(folder.resolve("messages")).sorted().toList();
            assertEquals(2, sent.size());
            assertTrue(sent.get(0).getFileName().toString().matches("minemories-Alex-\\d+\\.jpg"));
            String embed = Files.readString(sent.get(1));
            assertTrue(embed.startsWith("channel: " + MAIN + "\n"));
            assertTrue(embed.contains("author: Alex\ndescription: Hola\nfield: Servidor = Minecraft (inline)\n"));
            assertTrue(embed.contains("field: Discord vinculado = Sí (inline)"));

            // Pointing the channel at MUTED and reloading logs the not-ready error, and publishing
            // tickets then find no Discord destination.
            server.configure(Map.of("discordsrv.channel-id", MUTED));
            server.command("minemories reload");
            assertTrue(server.host.getLog().contains("[Minemories] Minemories no está listo: el bot de DiscordSRV no puede escribir en el canal "
                    + MUTED + ". Revisa discordsrv.channel-id y los permisos del bot."));
            assertEquals("No hay un destino de Discord disponible.", server.ticket(alex, server.shoot(alex), true).message());
            // An ID that appears in no channel list is reported as a channel that DiscordSRV
            // cannot find.
            server.configure(Map.of("discordsrv.channel-id", "100000000000000003"));
            server.command("minemories reload");
            assertTrue(server.host.getLog().stream().anyMatch(line -> line.contains("DiscordSRV no pudo encontrar el canal 100000000000000003")));
        }
    }

    @Test
    void anAuthMeLoginIsNeededForTicketsAndServerRenders() throws Exception {
        try (TestServer server = new TestServer(root, Map.of(), "AuthMe")) {
            StubPlayer alex = server.withLoadedCamera("Alex", true);
            // Before login, even a request with no capture token is refused for the login rather
            // than for the missing camera, so the login check runs first.
            assertEquals("Inicia sesión en el servidor antes de publicar.", server.ticket(alex, "", false).message());
            // Bob joins without the client mod, so right-clicking and releasing takes the
            // server-side capture path. Without a login that path only sends the chat message and
            // gives no map.
            StubPlayer bob = server.withLoadedCamera("Bob", false);
            bob.interact(Action.RIGHT_CLICK_AIR);
            bob.releaseItem();
            assertTrue(bob.getMessages().contains("§cInicia sesión antes de tomar fotografías."));
            assertNull(TestServer.find(bob, Material.FILLED_MAP));

            server.command("authme login Alex");
            server.command("authme login Bob");
            assertEquals("Usa una cámara Minemories con un rollo cargado para fotografiar.", server.ticket(alex, "", false).message());
            bob.interact(Action.RIGHT_CLICK_AIR);
            bob.releaseItem();
            // After login the same gesture produces a filled map, and await keeps ticking until
            // the map arrives.
            server.host.await(() -> TestServer.find(bob, Material.FILLED_MAP) != null);
        }
    }
}
