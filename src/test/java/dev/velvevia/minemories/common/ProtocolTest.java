/*
 * Round-trips every Protocol message through its encode and decode pair. Decoders must throw
 * ProtocolException on truncated, padded, wrongly typed, foreign-version or oversized packets.
 * Encoders and constructors throw IllegalArgumentException when a field passes its limit.
 */
package dev.velvevia.minemories.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Job 20 of shared/jobs.md. */
class ProtocolTest {
    @Test
    void everyMessageEncodesAndDecodes() throws Exception {
        assertEquals(new Protocol.TicketRequest(5), Protocol.decodeRequest(Protocol.encodeRequest(5)));
        // The decoded request equals TicketRequest(6, "token", false) yet reports cameraCapture(),
        // so that flag does not come from the third argument.
        Protocol.TicketRequest camera = Protocol.decodeRequest(Protocol.encodeCameraRequest(6, "token", false));
        assertEquals(new Protocol.TicketRequest(6, "token", false), camera);
        assertTrue(camera.cameraCapture());
        // Every field has a distinct value, so two swapped fields would break equality.
        Protocol.TicketResponse accepted = new Protocol.TicketResponse(7, true, "Autorizado", "t", 9L, 1, 2, 3, 4, 0.5F, 6, 7, true, "Srv");
        assertEquals(accepted, Protocol.decodeResponse(Protocol.encodeResponse(accepted)));
        Protocol.TicketResponse denied = Protocol.TicketResponse.denied(8, "No");
        assertEquals(denied, Protocol.decodeResponse(Protocol.encodeResponse(denied)));
        // 16384 bytes, one 128×128 print.
        byte[] instax = new byte[16384];
        Arrays.fill(instax, (byte) 9);
        Protocol.UploadBegin begin = Protocol.decodeUploadBegin(Protocol.encodeUploadBegin(
                new Protocol.UploadBegin(1, "tok", 100, 11, "pie", true, instax, 262144)));
        // Scalars are compared in one string so a failure shows them all. The pixel array is
        // checked separately because record equality compares arrays by reference.
        assertEquals("1 tok 100 11 pie true 262144", begin.requestId() + " " + begin.token() + " " + begin.totalBytes() + " "
                + begin.chunkCount() + " " + begin.caption() + " " + begin.includeCoordinates() + " " + begin.muralBytes());
        assertArrayEquals(instax, begin.instaxPixels());
        Protocol.UploadChunk chunk = Protocol.decodeUploadChunk(Protocol.encodeUploadChunk(2, 3, new byte[]{1, 2}));
        assertEquals(2, chunk.requestId());
        assertEquals(3, chunk.index());
        assertArrayEquals(new byte[]{1, 2}, chunk.data());
        Protocol.UploadResult result = new Protocol.UploadResult(4, true, "Listo");
        assertEquals(result, Protocol.decodeUploadResult(Protocol.encodeUploadResult(result)));
        Protocol.CameraTrigger trigger = new Protocol.CameraTrigger("cap", 10, 11);
        assertEquals(trigger, Protocol.decodeCameraTrigger(Protocol.encodeCameraTrigger(trigger)));
        // The shutter carries no fields, so decoding only has to succeed; opcode reads the message
        // type from the encoded bytes.
        Protocol.decodeCameraShutter(Protocol.encodeCameraShutter());
        assertEquals(Protocol.CAMERA_SHUTTER, Protocol.opcode(Protocol.encodeCameraShutter()));
        // The same byte total with 2 chunks instead of 3 is refused at the end of the next test,
        // so decode checks the chunk count against the size.
        Protocol.AlbumBegin album = new Protocol.AlbumBegin(5, 50_000, 3);
        assertEquals(album, Protocol.decodeAlbumBegin(Protocol.encodeAlbumBegin(album)));
        assertArrayEquals(new byte[]{7}, Protocol.decodeAlbumChunk(Protocol.encodeAlbumChunk(5, 0, new byte[]{7})).data());
    }

    @Test
    void malformedOversizedAndForeignPayloadsAreRefused() {
        byte[] result = Protocol.encodeUploadResult(new Protocol.UploadResult(1, false, "x"));
        assertThrows(Protocol.ProtocolException.class, () -> Protocol.decodeUploadResult(Arrays.copyOf(result, result.length - 1)));
        assertThrows(Protocol.ProtocolException.class, () -> Protocol.decodeUploadResult(Arrays.copyOf(result, result.length + 1)));
        // A valid result packet fails in the chunk decoder, so each decoder checks the message
        // type.
        assertThrows(Protocol.ProtocolException.class, () -> Protocol.decodeUploadChunk(result));
        byte[] foreign = Protocol.encodeCameraShutter();
        // The first byte holds the version, as the oversized case below shows by setting
        // Protocol.VERSION there; 5 makes the packet foreign.
        foreign[0] = 5;
        assertThrows(Protocol.ProtocolException.class, () -> Protocol.opcode(foreign));
        assertThrows(Protocol.ProtocolException.class, () -> Protocol.decodeCameraShutter(foreign));
        // One byte over MAX_PACKET_BYTES is refused even with a correct version.
        byte[] huge = new byte[Protocol.MAX_PACKET_BYTES + 1];
        huge[0] = Protocol.VERSION;
        assertThrows(Protocol.ProtocolException.class, () -> Protocol.opcode(huge));
        assertThrows(IllegalArgumentException.class, () -> Protocol.encodeUploadResult(new Protocol.UploadResult(1, true, "x".repeat(16385))));
        // Neither string alone reaches the 16385 characters refused for a result message, yet the
        // begin packet holding both is refused.
        String half = "x".repeat(16000);
        assertThrows(IllegalArgumentException.class, () -> Protocol.encodeUploadBegin(
                new Protocol.UploadBegin(1, half, 1, 1, half, false, new byte[16384], 0)));
        // The constructor accepts 16384 pixel bytes elsewhere but refuses 100.
        assertThrows(IllegalArgumentException.class, () -> new Protocol.UploadBegin(1, "t", 1, 1, "", false, new byte[100], 0));
        byte[] chunk = Protocol.encodeUploadChunk(1, 0, new byte[10]);
        // Changing a single byte inside the encoded chunk is enough for decode to refuse it.
        chunk[17] = 20;
        assertThrows(Protocol.ProtocolException.class, () -> Protocol.decodeUploadChunk(chunk));
        assertThrows(Protocol.ProtocolException.class, () -> Protocol.decodeAlbumBegin(Protocol.encodeAlbumBegin(new Protocol.AlbumBegin(1, 50_000, 2))));
    }
}
