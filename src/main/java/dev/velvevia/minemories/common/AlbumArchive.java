/*
 * Serializes an album of rolls of photos to a compact binary form and parses it back, with the
 * same size limits checked in both directions. encode walks each roll and its photos and writes,
 * through DataOutputStream, a format byte, counts, length-prefixed UTF-8 strings and
 * length-prefixed image bytes. decode reads the same fields in the same order, rejects
 * out-of-range counts, truncated payloads and trailing bytes, and rebuilds the immutable records.
 * Nothing in the stream names a field, so the field order in the two methods must stay identical.
 */
package dev.velvevia.minemories.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class AlbumArchive {
    /**
     * Written as the first byte, and decode rejects any other value, so changing the layout below
     * needs a new number.
     */
    private static final int FORMAT = 1;
    private static final int MAX_ROLLS = 8;
    private static final int MAX_PHOTOS = 96;
    private static final int MAX_IMAGE_BYTES = 64 * 1024;
    private static final int MAX_STRING_BYTES = 2048;

    private AlbumArchive() {
    }

    /**
     * Layout: format byte, roll count, then for each roll its id, exposures, capacity and photo
     * count, followed by each photo's id, slot, creation time, player name, caption, image length
     * and image bytes; ints and longs are big-endian as DataOutputStream writes them.
     */
    public static byte[] encode(Album album) {
        if (album.rolls().size() > MAX_ROLLS) {
            throw new IllegalArgumentException("Demasiados rollos");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeByte(FORMAT);
                out.writeInt(album.rolls().size());
                // Running total across rolls, so the cap of 96 covers the whole album: rolls of 60
                // and 40 photos fail on the second roll although each is under the cap.
                int photoCount = 0;
                for (Roll roll : album.rolls()) {
                    photoCount += roll.photos().size();
                    if (photoCount > MAX_PHOTOS) {
                        throw new IllegalArgumentException("Demasiadas fotografías");
                    }
                    writeString(out, roll.id());
                    out.writeInt(roll.exposures());
                    out.writeInt(roll.capacity());
                    out.writeInt(roll.photos().size());
                    for (Photo photo : roll.photos()) {
                        writeString(out, photo.id());
                        out.writeInt(photo.slot());
                        out.writeLong(photo.createdAtEpochMillis());
                        writeString(out, photo.playerName());
                        writeString(out, photo.caption());
                        // Empty images are refused as well as oversized ones, matching decode,
                        // which bounds the length to 1..65536.
                        if (photo.jpeg().length < 1 || photo.jpeg().length > MAX_IMAGE_BYTES) {
                            throw new IllegalArgumentException("Miniatura fuera de límites");
                        }
                        out.writeInt(photo.jpeg().length);
                        out.write(photo.jpeg());
                    }
                }
            }
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static Album decode(byte[] data) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readUnsignedByte() != FORMAT) {
                throw new IOException("Formato de álbum incompatible");
            }
            // Each count is checked before it sizes a list or drives a loop, so a corrupt header
            // cannot force a huge allocation.
            int rollCount = bounded(in.readInt(), 0, MAX_ROLLS, "rollos");
            List<Roll> rolls = new ArrayList<>(rollCount);
            int photoCount = 0;
            for (int r = 0; r < rollCount; r++) {
                String id = readString(in);
                int exposures = bounded(in.readInt(), 0, 10_000, "exposiciones");
                int capacity = bounded(in.readInt(), 1, 10_000, "capacidad");
                int count = bounded(in.readInt(), 0, MAX_PHOTOS, "fotografías");
                photoCount += count;
                if (photoCount > MAX_PHOTOS) {
                    throw new IOException("Demasiadas fotografías");
                }
                List<Photo> photos = new ArrayList<>(count);
                for (int p = 0; p < count; p++) {
                    String photoId = readString(in);
                    int slot = bounded(in.readInt(), 1, 10_000, "posición");
                    long created = in.readLong();
                    String player = readString(in);
                    String caption = readString(in);
                    int length = bounded(in.readInt(), 1, MAX_IMAGE_BYTES, "miniatura");
                    // ByteArrayInputStream.available() reports exactly the unread bytes, so a
                    // length beyond it means the data was cut short; readNBytes alone would
                    // quietly return fewer bytes.
                    if (length > in.available()) {
                        throw new IOException("Miniatura truncada");
                    }
                    photos.add(new Photo(photoId, slot, created, player, caption, in.readNBytes(length)));
                }
                rolls.add(new Roll(id, exposures, capacity, List.copyOf(photos)));
            }
            // Bytes left after the last photo mean the input does not match this layout, so it is
            // rejected instead of ignored.
            if (in.available() != 0) {
                throw new IOException("Datos adicionales en el álbum");
            }
            return new Album(List.copyOf(rolls));
        } catch (IllegalArgumentException exception) {
            throw new IOException("Álbum inválido", exception);
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        // Null is written as an empty string, so a null field comes back from decode as "".
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STRING_BYTES) {
            throw new IllegalArgumentException("Texto de álbum demasiado largo");
        }
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = bounded(in.readInt(), 0, MAX_STRING_BYTES, "texto");
        if (length > in.available()) {
            throw new IOException("Texto truncado");
        }
        return new String(in.readNBytes(length), StandardCharsets.UTF_8);
    }

    /**
     * Inclusive on both ends: with 1 and 10000, both 1 and 10000 pass and 0 fails.
     */
    private static int bounded(int value, int minimum, int maximum, String label) throws IOException {
        if (value < minimum || value > maximum) {
            throw new IOException("Cantidad de " + label + " fuera de límites");
        }
        return value;
    }

    /**
     * The compact constructors copy incoming lists, so later changes to the caller's list do not
     * reach the record.
     */
    public record Album(List<Roll> rolls) {
        public Album {
            rolls = List.copyOf(rolls);
        }
    }

    public record Roll(String id, int exposures, int capacity, List<Photo> photos) {
        public Roll {
            photos = List.copyOf(photos);
        }
    }

    public record Photo(
            String id,
            int slot,
            long createdAtEpochMillis,
            String playerName,
            String caption,
            byte[] jpeg
    ) {
        /**
         * The image array is cloned here and in the accessor below, so neither the creator nor a
         * reader can change the stored bytes.
         */
        public Photo {
            jpeg = jpeg.clone();
        }

        @Override
        public byte[] jpeg() {
            return jpeg.clone();
        }
    }
}
