/*
 * Builds and parses the binary payloads that client and server exchange: ticket requests and
 * responses, chunked photo uploads with their result, camera triggers and shutters, and chunked
 * album transfers. Every payload starts with a version byte and an opcode byte, followed by
 * big-endian fields from DataOutputStream; strings carry a 4-byte length prefix and UTF-8 bytes. A
 * receiver calls opcode first to check the version and size and to learn the packet kind, then the
 * matching decode method, which reads the same header again. Each decoder rejects trailing bytes
 * and turns any read or validation failure into a ProtocolException.
 */
package dev.velvevia.minemories.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Formato binario mínimo y sin dependencias compartido por cliente y servidor. */
public final class Protocol {
    public static final String CHANNEL = "minemories:control";
    /**
     * Written as the first byte of every payload; opcode and requireHeader reject any other value,
     * so both sides must share this number.
     */
    public static final int VERSION = 6;
    /**
     * Opcodes go in the second byte and select which decode method applies to a payload.
     */
    public static final int REQUEST_TICKET = 1;
    public static final int TICKET_RESPONSE = 2;
    public static final int UPLOAD_BEGIN = 3;
    public static final int UPLOAD_CHUNK = 4;
    public static final int UPLOAD_RESULT = 5;
    public static final int CAMERA_TRIGGER = 6;
    public static final int ALBUM_BEGIN = 7;
    public static final int ALBUM_CHUNK = 8;
    public static final int CAMERA_SHUTTER = 9;

    /**
     * Upper bound checked by opcode on received payloads and by requirePacketSize on most
     * encoders.
     */
    public static final int MAX_PACKET_BYTES = 32 * 1024;
    /**
     * Largest data slice in one chunk; with the 18 header bytes a full chunk takes 24,594 bytes,
     * within MAX_PACKET_BYTES.
     */
    public static final int CHUNK_BYTES = 24 * 1024;
    /**
     * Limit on the encoded UTF-8 byte count of one string, not on its character count.
     */
    private static final int MAX_STRING_BYTES = 16 * 1024;

    private Protocol() {
    }

    /**
     * Decoded form of a REQUEST_TICKET payload, in either its short plain form or its longer
     * camera form.
     */
    public record TicketRequest(
            long requestId,
            String captureToken,
            boolean publishToDiscord
    ) {
        /**
         * Defaults match what decodeRequest yields for the short form: no token and publishing
         * enabled.
         */
        public TicketRequest(long requestId) {
            this(requestId, "", true);
        }

        /**
         * A camera capture is told apart only by a token that is non-null and not blank; the plain
         * form's empty token gives false.
         */
        public boolean cameraCapture() {
            return captureToken != null && !captureToken.isBlank();
        }
    }

    /**
     * Short form: version, opcode and requestId only, a fixed 10 bytes, so it needs no size check.
     */
    public static byte[] encodeRequest(long requestId) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeByte(VERSION);
                out.writeByte(REQUEST_TICKET);
                out.writeLong(requestId);
            }
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Solicitud de ticket asociada a un disparo de cámara, con su token de captura. */
    public static byte[] encodeCameraRequest(long requestId, String captureToken, boolean publishToDiscord) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeByte(VERSION);
                out.writeByte(REQUEST_TICKET);
                out.writeLong(requestId);
                writeString(out, captureToken);
                out.writeBoolean(publishToDiscord);
            }
            return requirePacketSize(bytes.toByteArray());
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Tells the two request forms apart only by whether any bytes remain after requestId.
     */
    public static TicketRequest decodeRequest(byte[] payload) throws ProtocolException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            requireHeader(in, REQUEST_TICKET);
            long requestId = in.readLong();
            // Solicitud corta sin token de cámara: se trata como captura normal.
            if (in.available() == 0) {
                return new TicketRequest(requestId, "", true);
            }
            String captureToken = readString(in);
            // A payload that ends after the token makes readBoolean throw EOFException, which is
            // reported as an invalid request.
            boolean publishToDiscord = in.readBoolean();
            requireFullyRead(in);
            return new TicketRequest(requestId, captureToken, publishToDiscord);
        } catch (IOException | IllegalArgumentException exception) {
            throw new ProtocolException("Solicitud inválida", exception);
        }
    }

    /**
     * The fields after message are meaningful only when accepted is true; they are the only ones
     * sent for an accepted ticket.
     */
    public record TicketResponse(
            long requestId,
            boolean accepted,
            String message,
            String token,
            long expiresAtEpochMillis,
            int maxBytes,
            int targetBytes,
            int maxWidth,
            int maxHeight,
            float jpegQuality,
            int cooldownSeconds,
            int maxCaptionCharacters,
            boolean coordinatesAllowed,
            String serverName
    ) {
        /**
         * Fills every accepted-only field with zero, false or an empty string, which is what
         * decodeResponse rebuilds for a refusal.
         */
        public static TicketResponse denied(long requestId, String message) {
            return new TicketResponse(requestId, false, message, "", 0, 0, 0, 0, 0, 0F, 0, 0, false, "");
        }
    }

    /**
     * A refusal is written as requestId, accepted and message only, so any other field it holds is
     * not sent.
     */
    public static byte[] encodeResponse(TicketResponse response) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeByte(VERSION);
                out.writeByte(TICKET_RESPONSE);
                out.writeLong(response.requestId());
                out.writeBoolean(response.accepted());
                writeString(out, response.message());
                // Field order here must match the argument order in decodeResponse exactly, since
                // nothing on the wire names a field.
                if (response.accepted()) {
                    writeString(out, response.token());
                    out.writeLong(response.expiresAtEpochMillis());
                    out.writeInt(response.maxBytes());
                    out.writeInt(response.targetBytes());
                    out.writeInt(response.maxWidth());
                    out.writeInt(response.maxHeight());
                    out.writeFloat(response.jpegQuality());
                    out.writeInt(response.cooldownSeconds());
                    out.writeInt(response.maxCaptionCharacters());
                    out.writeBoolean(response.coordinatesAllowed());
                    writeString(out, response.serverName());
                }
            }
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("No se pudo codificar la respuesta", exception);
        }
    }

    public static TicketResponse decodeResponse(byte[] payload) throws ProtocolException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            requireHeader(in, TICKET_RESPONSE);
            long requestId = in.readLong();
            boolean accepted = in.readBoolean();
            String message = readString(in);
            TicketResponse response;
            if (accepted) {
                // Java evaluates constructor arguments left to right, so these reads consume the
                // stream in the order encodeResponse wrote it.
                response = new TicketResponse(
                        requestId,
                        true,
                        message,
                        readString(in),
                        in.readLong(),
                        in.readInt(),
                        in.readInt(),
                        in.readInt(),
                        in.readInt(),
                        in.readFloat(),
                        in.readInt(),
                        in.readInt(),
                        in.readBoolean(),
                        readString(in)
                );
            } else {
                // A refusal carries nothing past message, so requireFullyRead below rejects any
                // extra bytes after it.
                response = TicketResponse.denied(requestId, message);
            }
            requireFullyRead(in);
            return response;
        } catch (IOException | IllegalArgumentException exception) {
            throw new ProtocolException("Respuesta inválida", exception);
        }
    }

    /**
     * Header of a photo upload; the photo bytes follow in UPLOAD_CHUNK packets, and muralBytes is
     * a declared size only, with no pixels in this packet.
     */
    public record UploadBegin(
            long requestId,
            String token,
            int totalBytes,
            int chunkCount,
            String caption,
            boolean includeCoordinates,
            byte[] instaxPixels,
            int muralBytes
    ) {
        /**
         * The pixel array is copied on the way in, and null becomes empty, so later changes to the
         * caller's array do not reach the record.
         */
        public UploadBegin {
            instaxPixels = instaxPixels == null ? new byte[0] : instaxPixels.clone();
            // Pixels are optional: an empty array passes, otherwise the length must equal
            // MapPaletteCodec.PIXEL_COUNT.
            if (instaxPixels.length != 0 && instaxPixels.length != MapPaletteCodec.PIXEL_COUNT) {
                throw new IllegalArgumentException("Tamaño de Instax inválido");
            }
            // muralBytes must be 0 or exactly MURAL_PIXEL_COUNT, 512 * 512 = 262,144.
            if (muralBytes != 0 && muralBytes != MapPaletteCodec.MURAL_PIXEL_COUNT) {
                throw new IllegalArgumentException("Tamaño de ampliación inválido");
            }
        }

        /**
         * Returns a fresh copy on each call, so callers cannot change the stored pixels.
         */
        public byte[] instaxPixels() {
            return instaxPixels.clone();
        }
    }

    public static byte[] encodeUploadBegin(UploadBegin begin) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeByte(VERSION);
                out.writeByte(UPLOAD_BEGIN);
                out.writeLong(begin.requestId());
                writeString(out, begin.token());
                out.writeInt(begin.totalBytes());
                out.writeInt(begin.chunkCount());
                writeString(out, begin.caption());
                out.writeBoolean(begin.includeCoordinates());
                // Each instaxPixels() call returns its own copy; the length written here is what
                // decodeUploadBegin checks before reading.
                out.writeInt(begin.instaxPixels().length);
                out.write(begin.instaxPixels());
                out.writeInt(begin.muralBytes());
            }
            // With pixels, token and caption together the payload can pass MAX_PACKET_BYTES;
            // requirePacketSize then throws IllegalArgumentException, which the catch below does
            // not handle.
            return requirePacketSize(bytes.toByteArray());
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static UploadBegin decodeUploadBegin(byte[] payload) throws ProtocolException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            requireHeader(in, UPLOAD_BEGIN);
            long requestId = in.readLong();
            String token = readString(in);
            int totalBytes = in.readInt();
            int chunkCount = in.readInt();
            String caption = readString(in);
            boolean includeCoordinates = in.readBoolean();
            int instaxLength = in.readInt();
            // The length is checked before readNBytes, so a negative or oversized value fails
            // before any buffer is allocated.
            if (instaxLength != 0 && instaxLength != MapPaletteCodec.PIXEL_COUNT) {
                throw new IllegalArgumentException("Tamaño de Instax inválido");
            }
            byte[] instaxPixels = in.readNBytes(instaxLength);
            // readNBytes returns fewer bytes when the stream ends early, so a short array means
            // the payload was cut off.
            if (instaxPixels.length != instaxLength) {
                throw new IllegalArgumentException("Instax incompleta");
            }
            int muralBytes = in.readInt();
            if (muralBytes != 0 && muralBytes != MapPaletteCodec.MURAL_PIXEL_COUNT) {
                throw new IllegalArgumentException("Tamaño de ampliación inválido");
            }
            // The constructor repeats the size checks; its IllegalArgumentException also ends up
            // as a ProtocolException.
            UploadBegin begin = new UploadBegin(
                    requestId,
                    token,
                    totalBytes,
                    chunkCount,
                    caption,
                    includeCoordinates,
                    instaxPixels,
                    muralBytes
            );
            requireFullyRead(in);
            return begin;
        } catch (IOException | IllegalArgumentException exception) {
            throw new ProtocolException("Inicio de subida inválido", exception);
        }
    }

    /**
     * One slice of an upload; index gives its position, and matching it against the announced
     * chunkCount is left to the caller.
     */
    public record UploadChunk(long requestId, int index, byte[] data) {
        /**
         * The defensive copies on input and in data() keep the stored bytes unreachable from
         * outside.
         */
        public UploadChunk {
            data = data.clone();
        }

        @Override
        public byte[] data() {
            return data.clone();
        }
    }

    public static byte[] encodeUploadChunk(long requestId, int index, byte[] data) {
        // Rejects empty and oversized slices before encoding, the same bounds decodeUploadChunk
        // enforces.
        if (data == null || data.length < 1 || data.length > CHUNK_BYTES) {
            throw new IllegalArgumentException("Tamaño de fragmento inválido");
        }
        try {
            // 18 is the fixed header: 1 version byte, 1 opcode byte, 8 for requestId, 4 for index
            // and 4 for the length.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 18);
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeByte(VERSION);
                out.writeByte(UPLOAD_CHUNK);
                out.writeLong(requestId);
                out.writeInt(index);
                out.writeInt(data.length);
                out.write(data);
            }
            return requirePacketSize(bytes.toByteArray());
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static UploadChunk decodeUploadChunk(byte[] payload) throws ProtocolException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            requireHeader(in, UPLOAD_CHUNK);
            long requestId = in.readLong();
            int index = in.readInt();
            int length = in.readInt();
            // Checking length against available() before reading means readNBytes always gets the
            // full slice and a forged length cannot force a large allocation.
            if (index < 0 || length < 1 || length > CHUNK_BYTES || length > in.available()) {
                throw new IllegalArgumentException("Fragmento fuera de límites");
            }
            byte[] data = in.readNBytes(length);
            requireFullyRead(in);
            return new UploadChunk(requestId, index, data);
        } catch (IOException | IllegalArgumentException exception) {
            throw new ProtocolException("Fragmento inválido", exception);
        }
    }

    public record UploadResult(long requestId, boolean success, String message) {
    }

    public static byte[] encodeUploadResult(UploadResult result) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeByte(VERSION);
                out.writeByte(UPLOAD_RESULT);
                out.writeLong(result.requestId());
                out.writeBoolean(result.success());
                writeString(out, result.message());
            }
            return requirePacketSize(bytes.toByteArray());
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static UploadResult decodeUploadResult(byte[] payload) throws ProtocolException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            requireHeader(in, UPLOAD_RESULT);
            // Arguments are read left to right, in the same order encodeUploadResult wrote them.
            UploadResult result = new UploadResult(in.readLong(), in.readBoolean(), readString(in));
            requireFullyRead(in);
            return result;
        } catch (IOException | IllegalArgumentException exception) {
            throw new ProtocolException("Resultado de subida inválido", exception);
        }
    }

    /**
     * Carries a capture token, presumably for reuse in encodeCameraRequest, along with two counts
     * sent as plain ints with no range check.
     */
    public record CameraTrigger(String captureToken, int remainingDurability, int remainingExposures) {
    }

    public static byte[] encodeCameraTrigger(CameraTrigger trigger) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeByte(VERSION);
                out.writeByte(CAMERA_TRIGGER);
                writeString(out, trigger.captureToken());
                out.writeInt(trigger.remainingDurability());
                out.writeInt(trigger.remainingExposures());
            }
            return requirePacketSize(bytes.toByteArray());
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static CameraTrigger decodeCameraTrigger(byte[] payload) throws ProtocolException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            requireHeader(in, CAMERA_TRIGGER);
            CameraTrigger trigger = new CameraTrigger(readString(in), in.readInt(), in.readInt());
            requireFullyRead(in);
            return trigger;
        } catch (IOException | IllegalArgumentException exception) {
            throw new ProtocolException("Activación de cámara inválida", exception);
        }
    }

    /** Paquete sin datos: solo cabecera de versión y operación. */
    public static byte[] encodeCameraShutter() {
        // A fixed two-byte payload, so no stream or size check is needed.
        return new byte[]{(byte) VERSION, (byte) CAMERA_SHUTTER};
    }

    /**
     * Succeeds only for exactly the two header bytes; any extra byte is rejected.
     */
    public static void decodeCameraShutter(byte[] payload) throws ProtocolException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            requireHeader(in, CAMERA_SHUTTER);
            requireFullyRead(in);
        } catch (IOException | IllegalArgumentException exception) {
            throw new ProtocolException("Disparo de cámara inválido", exception);
        }
    }

    /** Metadatos de una transferencia de álbum fragmentada. */
    public record AlbumBegin(long transferId, int totalBytes, int chunkCount) {
    }

    /**
     * No limits are checked here; decodeAlbumBegin checks them on receipt.
     */
    public static byte[] encodeAlbumBegin(AlbumBegin begin) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeByte(VERSION);
                out.writeByte(ALBUM_BEGIN);
                out.writeLong(begin.transferId());
                out.writeInt(begin.totalBytes());
                out.writeInt(begin.chunkCount());
            }
            return requirePacketSize(bytes.toByteArray());
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static AlbumBegin decodeAlbumBegin(byte[] payload) throws ProtocolException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            requireHeader(in, ALBUM_BEGIN);
            AlbumBegin begin = new AlbumBegin(in.readLong(), in.readInt(), in.readInt());
            // totalBytes must lie between 1 byte and 2 MiB, and chunkCount must equal totalBytes
            // divided by CHUNK_BYTES rounded up: 50,000 bytes gives (50,000 + 24,575) / 24,576 = 3
            // chunks, and 2 MiB gives at most 86.
            if (begin.totalBytes() < 1 || begin.totalBytes() > 2 * 1024 * 1024
                    || begin.chunkCount() < 1
                    || begin.chunkCount() != (begin.totalBytes() + CHUNK_BYTES - 1) / CHUNK_BYTES) {
                throw new IllegalArgumentException("Tamaño de álbum inválido");
            }
            requireFullyRead(in);
            return begin;
        } catch (IOException | IllegalArgumentException exception) {
            throw new ProtocolException("Inicio de álbum inválido", exception);
        }
    }

    /**
     * One slice of an album transfer, copied in and out like UploadChunk.
     */
    public record AlbumChunk(long transferId, int index, byte[] data) {
        public AlbumChunk {
            data = data.clone();
        }

        @Override
        public byte[] data() {
            return data.clone();
        }
    }

    /**
     * Uses the same bounds and 18-byte header layout as encodeUploadChunk, with transferId in
     * place of requestId.
     */
    public static byte[] encodeAlbumChunk(long transferId, int index, byte[] data) {
        if (data == null || data.length < 1 || data.length > CHUNK_BYTES) {
            throw new IllegalArgumentException("Tamaño de fragmento inválido");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 18);
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeByte(VERSION);
                out.writeByte(ALBUM_CHUNK);
                out.writeLong(transferId);
                out.writeInt(index);
                out.writeInt(data.length);
                out.write(data);
            }
            return requirePacketSize(bytes.toByteArray());
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static AlbumChunk decodeAlbumChunk(byte[] payload) throws ProtocolException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            requireHeader(in, ALBUM_CHUNK);
            long transferId = in.readLong();
            int index = in.readInt();
            int length = in.readInt();
            // As for upload chunks, the length is bounded by CHUNK_BYTES and by the bytes actually
            // left before anything is read.
            if (index < 0 || length < 1 || length > CHUNK_BYTES || length > in.available()) {
                throw new IllegalArgumentException("Fragmento de álbum fuera de límites");
            }
            AlbumChunk chunk = new AlbumChunk(transferId, index, in.readNBytes(length));
            requireFullyRead(in);
            return chunk;
        } catch (IOException | IllegalArgumentException exception) {
            throw new ProtocolException("Fragmento de álbum inválido", exception);
        }
    }

    /**
     * Checks the version and size before any decoding, so a receiver can pick the decode method
     * from the result; null and payloads under 2 bytes are rejected as well.
     */
    public static int opcode(byte[] payload) throws ProtocolException {
        if (payload == null || payload.length < 2 || payload.length > MAX_PACKET_BYTES
                || Byte.toUnsignedInt(payload[0]) != VERSION) {
            throw new ProtocolException("Paquete incompatible", null);
        }
        // Read as unsigned so that byte values above 127 are not turned into negative numbers.
        return Byte.toUnsignedInt(payload[1]);
    }

    /**
     * Reports a mismatch as IllegalArgumentException, which every decoder's catch turns into a
     * ProtocolException; a missing byte raises EOFException instead.
     */
    private static void requireHeader(DataInputStream in, int expectedOpcode) throws IOException {
        int version = in.readUnsignedByte();
        int opcode = in.readUnsignedByte();
        if (version != VERSION || opcode != expectedOpcode) {
            throw new IllegalArgumentException("Versión u operación incompatible");
        }
    }

    /**
     * Makes each format exact: a payload with any byte left after its last field is refused
     * instead of silently cut short.
     */
    private static void requireFullyRead(DataInputStream in) throws IOException {
        if (in.available() != 0) {
            throw new IllegalArgumentException("Datos adicionales no permitidos");
        }
    }

    /**
     * Throws IllegalArgumentException, which the encoders do not catch, so an oversized packet
     * reaches the caller as an unchecked exception.
     */
    private static byte[] requirePacketSize(byte[] payload) {
        if (payload.length > MAX_PACKET_BYTES) {
            throw new IllegalArgumentException("Paquete Minemories demasiado grande");
        }
        return payload;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        // Null is written as an empty string, so it always decodes as "", never null; the limit
        // counts UTF-8 bytes, so "ñ" uses 2 of them.
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STRING_BYTES) {
            throw new IllegalArgumentException("Cadena demasiado larga");
        }
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        // The bound against available() guards the allocation in readNBytes and also catches a
        // truncated payload.
        if (length < 0 || length > MAX_STRING_BYTES || length > in.available()) {
            throw new IllegalArgumentException("Longitud de cadena inválida");
        }
        // Malformed UTF-8 does not fail here; the String constructor puts replacement characters
        // in its place.
        return new String(in.readNBytes(length), StandardCharsets.UTF_8);
    }

    /**
     * Checked exception for every malformed received payload; opcode creates it with a null cause,
     * and the decoders pass on the underlying failure.
     */
    public static final class ProtocolException extends Exception {
        public ProtocolException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
