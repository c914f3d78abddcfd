/*
 * Plays the server admin and the players against a full TestServer. The tests cover startup and
 * reload with a broken config, the status lines, bans kept across a restart, the give command with
 * inventory overflow, usage messages and tab completion, the fields of a ticket, and the cleanup
 * when a player quits. Most checks compare exact color-coded chat lines, so any change to the
 * plugin's wording or formatting shows up here.
 */
package dev.velvevia.minemories.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velvevia.minemories.common.Protocol;
import dev.velvevia.minemories.stubs.StubPlayer;

import io.papermc.paper.event.player.PlayerStopUsingItemEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 to 5 and 16 of shared/jobs.md: the server's and the admin's side. */
class ServerJobsTest {
    private static final String CAMERA_REQUIRED = "Usa una cámara Minemories con un rollo cargado para fotografiar.";
    private static final String BANNED = "No tienes permitido publicar fotografías.";
    @TempDir Path root;

    @Test
    void enablesReloadsAndRefusesUploadsAfterAConfigError() throws Exception {
        // bans.yml is written before the server starts, and status then counts its one entry, so
        // bans are read at enable.
        Path bans = Files.createDirectories(root.resolve("plugins/Minemories")).resolve("bans.yml");
        Files.writeString(bans, "banned-uuids:\n- " + UUID.randomUUID() + "\n");
        try (TestServer server = new TestServer(root, Map.of())) {
            assertTrue(Files.isRegularFile(root.resolve("plugins/Minemories/config.yml")));
            assertTrue(server.host.getLog().stream().anyMatch(line -> line.contains("Transporte de fotografías activo")));
            assertTrue(server.host.getLog().stream().anyMatch(line -> line.contains("Cámaras físicas activas")));
            assertTrue(server.command("minemories status").contains("§7Jugadores bloqueados: §f1"));
            StubPlayer alex = server.join("Alex", true);
            assertTrue(alex.hasDiscoveredRecipe(new NamespacedKey("minemories", "camera_recipe")));
            // An empty capture token without publishing gets past the readiness checks and stops
            // at the camera check.
            assertEquals(CAMERA_REQUIRED, server.ticket(alex, "", false).message());

            // 5K is below the 64K minimum. The reload reports the error, logs that the plugin is
            // not ready, and every later ticket gets the not-configured reply.
            server.configure(Map.of("limits.target-file-bytes", "5K"));
            assertTrue(server.command("minemories reload").get(0).contains("config.yml tiene un error"));
            assertTrue(server.host.getLog().stream().anyMatch(line -> line.contains("Minemories no está listo: limits.target-file-bytes")));
            assertEquals("Minemories todavía no está configurado en este servidor.", server.ticket(alex, "", true).message());

            server.host.disablePlugins();
            // Once the plugins are disabled, a request gets no reply at all, so send returns null.
            assertNull(server.send(alex, Protocol.encodeRequest(9)));
        }
    }

    @Test
    void statusReportsWhatThePluginHolds() throws Exception {
        // The mode is written in lower case and appears as SERVER in status.
        try (TestServer server = new TestServer(root, Map.of("camera.capture-mode", "server"))) {
            server.join("Alex", false);
            server.command("minemories give Alex camera 2");
            server.command("minemories give Alex roll");
            assertEquals(List.of("§6Minemories §7· subidas: §alistas§7 · en transferencia: §f0",
                    "§7Discord: §fno disponible§7 · vinculación DiscordSRV: §fno disponible",
                    "§7Captura: §fSERVER",
                    "§7Cámaras: §f2§7 · rollos: §f1§7 · impresiones: §f0",
                    "§7Jugadores bloqueados: §f0"), server.command("minemories status"));

            // Disabling cameras is reflected in status, and give refuses to hand out cameras.
            server.configure(Map.of("camera.enabled", false));
            server.command("minemories reload");
            assertTrue(server.command("minemories status").contains("§7Cámaras: §cdesactivadas"));
            assertEquals(List.of("§cEl sistema de cámaras está desactivado."), server.command("minemories give Alex camera"));
        }
    }

    @Test
    void banIsKeptAcrossRestartsAndRefusesTicketsAndServerRenders() throws Exception {
        // Two servers share one root. Because configure edits the config.yml already present, the
        // second server, started with no changes, keeps the server capture mode and zero cooldown
        // along with the ban file.
        Map<String, Object> config = Map.of("camera.capture-mode", "SERVER", "limits.cooldown-seconds", 0);
        try (TestServer server = new TestServer(root, config)) {
            server.join("Alex", true);
            assertEquals(List.of("§aAlex ya no puede publicar fotografías."), server.command("minemories ban Alex"));
            // A repeated ban is reported as already in place rather than applied again.
            assertEquals(List.of("§eAlex ya estaba bloqueado."), server.command("minemories ban Alex"));
        }
        try (TestServer server = new TestServer(root, Map.of())) {
            StubPlayer alex = server.withLoadedCamera("Alex", true);
            // The ban stops both the client ticket and the server-side shot, and no map is
            // produced.
            assertEquals(BANNED, server.ticket(alex, "", true).message());
            alex.interact(Action.RIGHT_CLICK_AIR);
            alex.releaseItem();
            assertTrue(alex.getMessages().contains("§c" + BANNED));
            assertNull(TestServer.find(alex, Material.FILLED_MAP));

            assertEquals(List.of("§aAlex puede volver a publicar fotografías."), server.command("minemories unban Alex"));
            assertEquals(List.of("§eAlex no estaba bloqueado."), server.command("minemories unban Alex"));
            // After unbanning, the same request falls through to the camera check, because the
            // empty token carries no capture.
            assertEquals(CAMERA_REQUIRED, server.ticket(alex, "", false).message());
        }
    }

    @Test
    void giveHandsOutRegisteredItemsAndDropsWhatDoesNotFit() throws Exception {
        try (TestServer server = new TestServer(root, Map.of())) {
            StubPlayer alex = server.join("Alex", false);
            // Storage holds 36 slots and cameras do not stack, so 36 go to storage and the other 2
            // cameras are dropped, along with the roll that finds no room.
            assertEquals(List.of("§aSe entregó a Alex: 38 × cámara."), server.command("minemories give Alex camera 38"));
            server.command("minemories give Alex roll");
            ItemStack[] storage = alex.getInventory().getStorageContents();
            for (ItemStack item : storage) assertEquals("camera", TestServer.kind(item));
            List<String> dropped = server.world.getEntities().stream().map(entity -> TestServer.kind(((Item) entity).getItemStack())).toList();
            assertEquals(List.of("camera", "camera", "roll"), dropped);
            // Dropped items still count as registered, so status reports all 38 cameras.
            assertTrue(server.command("minemories status").contains("§7Cámaras: §f38§7 · rollos: §f1§7 · impresiones: §f0"));
        }
    }

    @Test
    void commandMistakesGetTheirUsageAndNamesComplete() throws Exception {
        try (TestServer server = new TestServer(root, Map.of())) {
            StubPlayer alex = server.join("Alex", false);
            String give = "§eUso: /minemories give <jugador en línea> <camera|roll> [cantidad]";
            assertEquals(List.of("§eUso: /minemories <reload|status|ban|unban|give>"), server.command("minemories"));
            assertEquals(List.of("§eUso: /minemories <reload|status|ban|unban|give>"), server.command("minemories zoom"));
            // These inputs cover an offline player, an unknown kind, a zero amount, an amount that
            // is not a number, and a missing kind; each gets the give usage line.
            for (String line : List.of("give Nobody camera", "give Alex lens", "give Alex camera 0", "give Alex roll dos", "give Alex")) {
                assertEquals(List.of(give), server.command("minemories " + line));
            }
            assertEquals(List.of("§eUso: /minemories ban <jugador conocido por el servidor>"), server.command("minemories ban Nobody"));
            // None of the refused gives registered an item, so every count is still zero.
            assertTrue(server.command("minemories status").contains("§7Cámaras: §f0§7 · rollos: §f0§7 · impresiones: §f0"));
            // The player lacks the admin permission and receives the server's permission refusal
            // instead of the status lines.
            server.host.dispatchCommand(alex, "minemories status");
            assertTrue(alex.getMessages().get(0).contains("do not have permission"));

            assertEquals(List.of("give"), server.host.tabComplete(server.host.getConsoleSender(), "minemories g"));
            assertEquals(List.of("Alex"), server.host.tabComplete(server.host.getConsoleSender(), "minemories give A"));
            assertEquals(List.of("roll"), server.host.tabComplete(server.host.getConsoleSender(), "minemories give Alex r"));
        }
    }

    @Test
    void ticketsCarryTheLimitsOrTheReasonTheyAreRefused() throws Exception {
        try (TestServer server = new TestServer(root, Map.of())) {
            StubPlayer alex = server.withLoadedCamera("Alex", true);
            // The use permission is checked before the camera, so the player is refused even with
            // a loaded camera.
            alex.setPermission("minemories.use", false);
            assertEquals("No tienes permiso para publicar fotografías.", server.ticket(alex, "", true).message());
            alex.setPermission("minemories.use", true);
            assertEquals(CAMERA_REQUIRED, server.ticket(alex, "", false).message());
            // This is a well-formed but never-issued token, reported as an expired or invalid
            // camera activation.
            assertEquals("La activación de la cámara venció o el objeto ya no es válido.",
                    server.ticket(alex, "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", false).message());
            // With no Discord destination configured, only the publish request is refused; the one
            // below without publish is accepted.
            assertEquals("No hay un destino de Discord disponible.", server.ticket(alex, server.shoot(alex), true).message());

            Protocol.TicketResponse ticket = server.ticket(alex, server.shoot(alex), false);
            assertTrue(ticket.accepted());
            // An accepted ticket carries the shipped limits, including the 512000 maximum and
            // 204800 target file bytes and 1920 by 1080 pixels, together with a fresh token and an
            // expiry in the future.
            assertEquals(new Protocol.TicketResponse(ticket.requestId(), true, "Autorizado", ticket.token(),
                    ticket.expiresAtEpochMillis(), 512000, 204800, 1920, 1080, 0.95F, 10, 200, true, "Minecraft"), ticket);
            assertTrue(ticket.expiresAtEpochMillis() > System.currentTimeMillis());
        }
    }

    @Test
    void quittingDropsTheTicketTransferCaptureTokenAndAim() throws Exception {
        try (TestServer server = new TestServer(root, Map.of("limits.cooldown-seconds", 0))) {
            StubPlayer alex = server.withLoadedCamera("Alex", true);
            String transferring = server.ticket(alex, server.shoot(alex), false).token();
            // This begin declares 1000 bytes in a single chunk under request 50 but sends no
            // chunk, so the transfer stays open when the player quits.
            alex.sendToServer(TestServer.CHANNEL, Protocol.encodeUploadBegin(new Protocol.UploadBegin(50, transferring, 1000, 1, "", false,
                    TestServer.pixels(16384, 1), 262144)));
            String unused = server.ticket(alex, server.shoot(alex), false).token();
            String capture = server.shoot(alex);
            // The right-click leaves the player aiming, which the stop-using event after rejoining
            // must no longer act on.
            alex.interact(Action.RIGHT_CLICK_AIR);
            server.host.quit(alex);
            server.join("Alex", true);

            // The transfer from before the quit is gone, so its chunk gets no reply.
            assertNull(server.send(alex, Protocol.encodeUploadChunk(50, 0, new byte[1000])));
            // The ticket issued but never used before the quit no longer authorizes an upload.
            Protocol.UploadResult refused = Protocol.decodeUploadResult(server.send(alex, Protocol.encodeUploadBegin(
                    new Protocol.UploadBegin(51, unused, 1000, 11, "", false, TestServer.pixels(16384, 1), 262144))));
            assertEquals("La autorización venció o no es válida.", refused.message());
            assertFalse(server.ticket(alex, capture, false).accepted());
            int received = alex.getReceived(TestServer.CHANNEL).size();
            // Firing the stop-using event after the rejoin sends the client nothing, which shows
            // the earlier aim was dropped.
            server.host.getPluginManager().callEvent(new PlayerStopUsingItemEvent(alex, alex.getInventory().getItemInMainHand(), 20));
            assertEquals(received, alex.getReceived(TestServer.CHANNEL).size());
            assertTrue(server.command("minemories status").get(0).endsWith("en transferencia: §f0"));
        }
    }
}
