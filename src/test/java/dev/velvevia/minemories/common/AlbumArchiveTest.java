/*
 * Checks that AlbumArchive encodes and decodes albums of rolls and photos byte for byte. Encode
 * refuses albums past their roll, photo or JPEG limits, and decode refuses truncated, padded or
 * foreign-format data.
 */
package dev.velvevia.minemories.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 21 of shared/jobs.md. */
class AlbumArchiveTest {
    /**
     * Shared photo with a three-byte JPEG, reused by both tests.
     */
    private static final AlbumArchive.Photo PHOTO = new AlbumArchive.Photo("p1", 1, 1234L, "Alex", "Playa", new byte[]{1, 2, 3});

    @Test
    void albumsEncodeAndDecode() throws IOException {
        // One roll has two photos, one of them with an empty place string, and the other roll is
        // empty, so empty lists and empty text are both covered.
        AlbumArchive.Album album = new AlbumArchive.Album(List.of(
                new AlbumArchive.Roll("r1", 2, 12, List.of(PHOTO, new AlbumArchive.Photo("p2", 2, 5L, "Bob", "", new byte[]{4}))),
                new AlbumArchive.Roll("r2", 0, 8, List.of())));
        byte[] encoded = AlbumArchive.encode(album);
        AlbumArchive.Album decoded = AlbumArchive.decode(encoded);
        assertEquals("Alex", decoded.rolls().get(0).photos().get(0).playerName());
        assertArrayEquals(new byte[]{4}, decoded.rolls().get(0).photos().get(1).jpeg());
        // Re-encoding the decoded album gives the same bytes, so encoding is deterministic and
        // decoding drops nothing.
        assertArrayEquals(encoded, AlbumArchive.encode(decoded));
    }

    @Test
    void albumsOutsideTheirLimitsAreRefused() {
        AlbumArchive.Roll roll = new AlbumArchive.Roll("r", 1, 12, List.of(PHOTO));
        // Nine rolls are refused, while the single-roll album at the end of this test is accepted.
        assertThrows(IllegalArgumentException.class, () -> AlbumArchive.encode(new AlbumArchive.Album(Collections.nCopies(9, roll))));
        AlbumArchive.Roll full = new AlbumArchive.Roll("r", 1, 12, Collections.nCopies(49, PHOTO));
        // Each roll carries 49 photos, far more than its stated capacity of 12, and the album is
        // refused.
        assertThrows(IllegalArgumentException.class, () -> AlbumArchive.encode(new AlbumArchive.Album(List.of(full, full))));
        AlbumArchive.Photo empty = new AlbumArchive.Photo("p", 1, 1L, "A", "", new byte[0]);
        // A photo with zero JPEG bytes makes the whole album unencodable.
        assertThrows(IllegalArgumentException.class,
                () -> AlbumArchive.encode(new AlbumArchive.Album(List.of(new AlbumArchive.Roll("r", 1, 1, List.of(empty))))));
        byte[] valid = AlbumArchive.encode(new AlbumArchive.Album(List.of(roll)));
        // Both one byte short and one byte extra fail, so decode must consume the buffer exactly.
        assertThrows(IOException.class, () -> AlbumArchive.decode(Arrays.copyOf(valid, valid.length - 1)));
        assertThrows(IOException.class, () -> AlbumArchive.decode(Arrays.copyOf(valid, valid.length + 1)));
        byte[] otherFormat = valid.clone();
        // The leading byte is checked as a format tag; changing it makes the data unreadable.
        otherFormat[0] = 2;
        assertThrows(IOException.class, () -> AlbumArchive.decode(otherFormat));
    }
}
