/*
 * Runs whole uploads through TestServer against a local HTTP endpoint that takes the place of the
 * Discord webhook, then checks the chat, the printed map and the multipart request. Each test gets
 * a fresh webhook on a free loopback port, which is stopped afterwards, and config() points the
 * plugin at it. The handler records every request and answers with whatever status holds at that
 * moment, so a test can switch between success and failure mid-run.
 */
package dev.velvevia.minemories.paper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.velvevia.minemories.common.Protocol;
import dev.velvevia.minemories.stubs.StubPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.bukkit.Material;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 7 and 17 of shared/jobs.md, with a webhook served on 127.0.0.1. */
class UploadJobsTest {
    @TempDir Path root;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * The HTTP server's own thread reads this, hence volatile. With 204 the upload counts as a
     * success.
     */
    private volatile int status = 204;
    private HttpServer webhook;

    @BeforeEach
    void startWebhook() throws IOException {
        // Port 0 lets the system pick a free port, which config() reads back.
        webhook = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        webhook.createContext("/hook", exchange -> {
            requests.add(new Request(exchange.getRequestURI().getQuery(), exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestBody().readAllBytes()));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        webhook.start();
    }

    @AfterEach
    void stopWebhook() { webhook.stop(0); }

    @Test
    void aClientUploadIsPrintedPublishedAndAnnounced() throws Exception {
        try (TestServer server = new TestServer(root, config())) {
            StubPlayer alex = server.withLoadedCamera("Alex", true);
            // These 16384 bytes are expected back unchanged from the printed map's canvas.
            byte[] instax = TestServer.pixels(16384, 3);
            // Passing true as ticket's third argument makes the player get chat news of the
            // result; the second test shows that false leaves the chat silent.
            Protocol.TicketResponse ticket = server.ticket(alex, server.shoot(alex), true);
            Protocol.UploadResult result = server.upload(alex, ticket.token(), TestServer.jpeg(640, 480), instax,
                    TestServer.pixels(262144, 4), "Atardecer en la playa");
            assertEquals("Instax impresa y publicada en Discord.", result.message());
            assertTrue(result.success());
            assertTrue(alex.getMessages().contains("§aTu recuerdo fue publicado en Discord."));
            ItemStack print = TestServer.find(alex, Material.FILLED_MAP);
            assertEquals("§fAtardecer en la playa", print.getItemMeta().getDisplayName());
            assertArrayEquals(instax, TestServer.canvas(print, alex));

            assertEquals(1, requests.size());
            Request request = requests.get(0);
            assertEquals("wait=true", request.query());
            // ISO-8859-1 maps each byte to one char, so the text keeps the byte offsets of the
            // body.
            String body = new String(request.body(), StandardCharsets.ISO_8859_1);
            assertTrue(request.contentType().startsWith("multipart/form-data; boundary=Minemories-"));
            assertTrue(body.contains("\"author\":{\"name\":\"Alex\"}"));
            assertTrue(body.contains("\"description\":\"Atardecer en la playa\""));
            assertTrue(body.contains("name=\"files[0]\"; filename=\"minemories-Alex-"));
            BufferedImage sent = request.image();
            assertEquals(640, sent.getWidth());
            assertEquals(480, sent.getHeight());
        }
    }

    @Test
    void aRefusedPublicationTellsTheConfiguredFailureMessage() throws Exception {
        try (TestServer server = new TestServer(root, config())) {
            StubPlayer alex = server.withLoadedCamera("Alex", true);
            // From here on the webhook answers 500; the upload is reported as failed, while its
            // message says the Instax was still printed.
            status = 500;
            Protocol.UploadResult failed = server.upload(alex, server.ticket(alex, server.shoot(alex), true).token(),
                    TestServer.jpeg(320, 240), TestServer.pixels(16384, 1), TestServer.pixels(262144, 1), "");
            assertFalse(failed.success());
            assertEquals("Instax impresa, pero Discord respondió: Discord respondió HTTP 500", failed.message());
            assertTrue(alex.getMessages().contains("§cNo se pudo publicar tu recuerdo: " + failed.message()));

            status = 204;
            // The reload picks up the changed uploaded message, which the next successful upload
            // shows.
            server.configure(Map.of("messages.uploaded", "§a¡Publicado!"));
            server.command("minemories reload");
            server.upload(alex, server.ticket(alex, server.shoot(alex), true).token(),
                    TestServer.jpeg(320, 240), TestServer.pixels(16384, 1), TestServer.pixels(262144, 1), "");
            assertTrue(alex.getMessages().contains("§a¡Publicado!"));
            // Counted so that the upload with a false ticket below can be shown to add no chat
            // message.
            int said = alex.getMessages().size();
            server.upload(alex, server.ticket(alex, server.shoot(alex), false).token(),
                    TestServer.jpeg(320, 240), TestServer.pixels(16384, 1), TestServer.pixels(262144, 1), "");
            assertEquals(said, alex.getMessages().size());
        }
    }

    @Test
    void theServerRendererPublishesTheUpscaledPhoto() throws Exception {
        try (TestServer server = new TestServer(root, config())) {
            StubPlayer bob = server.withLoadedCamera("Bob", false);
            // No client upload happens here. Right-clicking and releasing the camera is enough for
            // a publication, and the test waits for it through the chat before reading requests.
            bob.interact(Action.RIGHT_CLICK_AIR);
            bob.releaseItem();
            server.host.await(() -> bob.getMessages().contains("§aInstax impresa y publicada en Discord."));
            BufferedImage sent = requests.get(0).image();
            assertEquals(512, sent.getWidth());
            assertEquals(512, sent.getHeight());
        }
    }

    private Map<String, Object> config() {
        return Map.of("discord.webhook-url", "http://127.0.0.1:" + webhook.getAddress().getPort() + "/hook",
                "limits.cooldown-seconds", 0);
    }

    private record Request(String query, String contentType, byte[] body) {
        /** The file part of the multipart body. */
        BufferedImage image() throws IOException {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            // 28 is the length of the searched header plus its blank line, so start lands on the
            // first JPEG byte.
            int start = text.indexOf("Content-Type: image/jpeg\r\n\r\n") + 28;
            // The CRLF before the closing boundary belongs to the boundary, so end stops at the
            // last image byte.
            int end = text.lastIndexOf("\r\n--Minemories-");
            return ImageIO.read(new ByteArrayInputStream(Arrays.copyOfRange(body, start, end)));
        }
    }
}
