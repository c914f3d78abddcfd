/*
 * Exercises MapPaletteCodec from RGB quantization, with and without dithering, through size and
 * index validation of prints, murals and renders, to square resizing. The tests treat palette
 * indexes 4 through 247 as the usable range.
 */
package dev.velvevia.minemories.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Job 22 of shared/jobs.md. */
class MapPaletteCodecTest {
    @Test
    void quantizingPicksTheNearestMapColourAndDithersTheRest() {
        // The comparison is by colour, not by index, so two indexes sharing a colour would still
        // pass.
        for (int index = 4; index < 248; index++) {
            int colour = MapPaletteCodec.rgb((byte) index);
            assertEquals(colour, MapPaletteCodec.rgb(MapPaletteCodec.quantize(new int[]{colour}, 1, 1, false)[0]));
        }
        // Even pure black quantizes to a usable index, never to one below 4.
        assertTrue(Byte.toUnsignedInt(MapPaletteCodec.quantize(new int[]{0}, 1, 1, false)[0]) >= 4);
        int[] grey = new int[64 * 64];
        Arrays.fill(grey, 0x8A8A8A);
        // Without dithering, a flat grey maps to a single nearest index.
        assertEquals(1, distinct(MapPaletteCodec.quantize(grey, 64, 64, false)));
        byte[] dithered = MapPaletteCodec.quantizeDithered(grey, 64, 64);
        // Dithering spreads the error, so a flat grey uses several indexes while the average red
        // stays within 3 of 0x8A (138).
        assertTrue(distinct(dithered) > 1);
        long red = 0;
        // Shift binds before the mask, so 0x8A8A8A >> 16 & 0xFF gives 0x8A.
        for (byte pixel : dithered) red += MapPaletteCodec.rgb(pixel) >> 16 & 0xFF;
        assertEquals(0x8A, red / dithered.length, 3);
        // Three pixels can't fill a 2×2 image, so the length check throws.
        assertThrows(IllegalArgumentException.class, () -> MapPaletteCodec.quantize(new int[3], 2, 2, true));
    }

    @Test
    void printsMuralsAndRendersAreValidatedBySizeAndIndex() {
        // 16384 = 128 × 128, the size of one print.
        byte[] print = new byte[16384];
        Arrays.fill(print, (byte) 4);
        assertTrue(MapPaletteCodec.valid(print));
        assertFalse(MapPaletteCodec.valid(Arrays.copyOf(print, 16383)));
        // Index 3 and index 248 both fail, which bounds the valid indexes on each side.
        print[100] = 3;
        assertFalse(MapPaletteCodec.valid(print));
        print[100] = (byte) 248;
        assertFalse(MapPaletteCodec.valid(print));
        // A 512×512 mural passes as a render of 4 tiles per side, since 4 × 128 = 512, but not as
        // a render of 3 tiles per side.
        byte[] mural = new byte[512 * 512];
        Arrays.fill(mural, (byte) 40);
        assertTrue(MapPaletteCodec.validMural(mural));
        assertTrue(MapPaletteCodec.validRender(mural, 4));
        assertFalse(MapPaletteCodec.validRender(mural, 3));
        // The all-zero 640×640 buffer is refused even though 5 × 128 matches its side.
        assertFalse(MapPaletteCodec.validRender(new byte[640 * 640], 5));
        // An out-of-range index throws instead of returning a colour.
        assertThrows(IllegalArgumentException.class, () -> MapPaletteCodec.rgb((byte) 248));
    }

    @Test
    void resizingScalesBetweenSquareSizes() {
        byte[] mural = new byte[512 * 512];
        Arrays.fill(mural, (byte) 40);
        // Halving a single-colour mural keeps exactly one colour.
        byte[] small = MapPaletteCodec.resize(mural, 512, 256);
        assertEquals(256 * 256, small.length);
        assertEquals(Set.of(MapPaletteCodec.rgb((byte) 40)), colours(small));
        // A 2×2 image whose left column holds index 18 and right column index 122.
        byte[] halves = new byte[4];
        halves[0] = halves[2] = 4 * 4 + 2;
        halves[1] = halves[3] = 30 * 4 + 2;
        // Widening to 4×4 must keep the top-left pixel from the left column and the top-right
        // pixel (position 3) from the right column.
        byte[] wide = MapPaletteCodec.resize(halves, 2, 4);
        assertEquals(wide[0], halves[0]);
        assertEquals(wide[3], halves[1]);
        byte[] same = MapPaletteCodec.resize(mural, 512, 512);
        // An equal size still returns a new array with the same contents.
        assertNotSame(mural, same);
        assertTrue(Arrays.equals(mural, same));
        // 500² does not match the 512² buffer length, so the declared size is refused.
        assertThrows(IllegalArgumentException.class, () -> MapPaletteCodec.resize(mural, 500, 256));
    }

    /**
     * Counts raw palette indexes, not colours.
     */
    private static int distinct(byte[] pixels) {
        Set<Byte> values = new HashSet<>();
        for (byte pixel : pixels) values.add(pixel);
        return values.size();
    }

    /**
     * Collects colours, so different indexes with equal RGB count once.
     */
    private static Set<Integer> colours(byte[] pixels) {
        Set<Integer> values = new HashSet<>();
        for (byte pixel : pixels) values.add(MapPaletteCodec.rgb(pixel));
        return values;
    }
}
