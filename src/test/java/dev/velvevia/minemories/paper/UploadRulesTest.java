/*
 * Sends hand-built UploadBegin and UploadChunk packets through TestServer and checks the refusal
 * text for each bad declaration, for a second open transfer and for chunks out of order. Every
 * begin fetches a new ticket, so refusals come from the transfer rules rather than from reused
 * tickets.
 */
package dev.velvevia.minemories.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.velvevia.minemories.common.Protocol;
import dev.velvevia.minemories.stubs.StubPlayer;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What MinecraftUploadService refuses in a transfer. */
class UploadRulesTest {
    private static final String OUT_OF_ORDER = "Los fragmentos de la fotografía llegaron fuera de orden.";
    @TempDir Path root;

    @Test
    void transfersRefuseBadDeclarationsBadChunksAndASecondTransfer() throws Exception {
        // A caption limit of 5 makes the 9-character Atardecer too long, and a cooldown of 0 keeps
        // repeated begins from being throttled.
        try (TestServer server = new TestServer(root, Map.of("limits.cooldown-seconds", 0, "limits.max-caption-characters", 5))) {
            StubPlayer alex = server.withLoadedCamera("Alex", true);
            byte[] instax = TestServer.pixels(16384, 1);
            assertEquals("El tamaño declarado de la fotografía no es válido.", begin(server, alex, 600_000, 36, "", instax));
            assertEquals("El pie de foto es demasiado largo.", begin(server, alex, 1000, 11, "Atardecer", instax));
            assertEquals("Los datos de la Instax no son válidos.", begin(server, alex, 1000, 11, "", new byte[16384]));

            // A null answer means the begin was accepted without a reply.
            assertNull(begin(server, alex, 1000, 11, "", instax));
            assertEquals("Ya tienes una fotografía en transferencia.", begin(server, alex, 1000, 11, "", instax));
            assertEquals(OUT_OF_ORDER, chunk(server, alex, 1, new byte[24576]));
            // A new begin works again, so the out-of-order chunk ended the open transfer.
            assertNull(begin(server, alex, 1000, 11, "", instax));
            // Index 0 is refused too when it carries 1000 bytes for a transfer declared as 1000
            // bytes in 11 chunks.
            assertEquals(OUT_OF_ORDER, chunk(server, alex, 0, new byte[1000]));
        }
    }

    private static String begin(TestServer server, StubPlayer player, int bytes, int chunks, String caption, byte[] instax) throws Exception {
        String token = server.ticket(player, server.shoot(player), false).token();
        byte[] answer = server.send(player, Protocol.encodeUploadBegin(new Protocol.UploadBegin(1, token, bytes, chunks, caption, false, instax, 262144)));
        return answer == null ? null : Protocol.decodeUploadResult(answer).message();
    }

    private static String chunk(TestServer server, StubPlayer player, int index, byte[] data) throws Exception {
        // Transfer id 1 matches the first argument of every UploadBegin that begin sends.
        return Protocol.decodeUploadResult(server.send(player, Protocol.encodeUploadChunk(1, index, data))).message();
    }
}
