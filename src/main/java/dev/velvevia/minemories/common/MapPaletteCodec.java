/*
 * Converts RGB images to indices into a fixed palette and back, checks index arrays against
 * expected sizes, and rescales index images. The palette is built once at class load from a base
 * color table: each base color becomes four scaled shades, placed after four leading entries that
 * nearest never picks and valid rejects. quantize maps each pixel to its nearest palette entry and
 * can spread the rounding error to neighbours. resize turns indices into RGB with rgb, blends them
 * bilinearly and maps the result back through nearest.
 */
package dev.velvevia.minemories.common;

import java.util.Arrays;

public final class MapPaletteCodec {
    public static final int MAP_SIZE = 128;
    public static final int PIXEL_COUNT = MAP_SIZE * MAP_SIZE;
    public static final int MURAL_SIZE = 512;
    public static final int MURAL_PIXEL_COUNT = MURAL_SIZE * MURAL_SIZE;
    public static final int PHOTO_X = 2;
    public static final int PHOTO_Y = 2;
    public static final int PHOTO_WIDTH = 124;
    public static final int PHOTO_HEIGHT = 112;

    private static final int[] BASE_COLORS = new int[] {
        8368696, 16247203, 13092807, 16711680, 10526975, 10987431, 31744,
        16777215, 10791096, 9923917, 7368816, 4210943, 9402184, 16776437, 14188339, 11685080, 6724056, 15066419,
        8375321, 15892389, 5000268, 10066329, 5013401, 8339378, 3361970, 6704179, 6717235, 10040115, 1644825,
        16445005, 6085589, 4882687, 55610, 8476209, 7340544, 13742497, 10441252, 9787244, 7367818, 12223780,
        6780213, 10505550, 3746083, 8874850, 5725276, 8014168, 4996700, 4993571, 5001770, 9321518, 2430480,
        12398641, 9715553, 6035741, 1474182, 3837580, 5647422, 1356933, 6579300, 14200723, 8365974
    };
    /**
     * Per-shade multipliers out of 255, applied to every base color; 255 keeps the base color
     * itself.
     */
    private static final int[] SHADES = new int[] {180, 220, 255, 135};
    /**
     * Must stay after BASE_COLORS and SHADES, because static initializers run top to bottom and
     * buildPalette reads both.
     */
    private static final int[] COLORS = buildPalette();

    private MapPaletteCodec() {
    }

    public static byte[] quantizeDithered(int[] rgb, int width, int height) {
        return quantize(rgb, width, height, true);
    }

    public static byte[] quantize(int[] rgb, int width, int height, boolean dither) {
        if (width < 1 || height < 1 || rgb == null || rgb.length != width * height) {
            throw new IllegalArgumentException("Las dimensiones de la imagen Instax no son válidas");
        }
        byte[] result = new byte[width * height];
        // Serpentine error diffusion; the error rows are offset by one so the edges need no bounds checks.
        double[] currentR = new double[width + 2];
        double[] currentG = new double[width + 2];
        double[] currentB = new double[width + 2];
        double[] nextR = new double[width + 2];
        double[] nextG = new double[width + 2];
        double[] nextB = new double[width + 2];
        for (int y = 0; y < height; y++) {
            // Even rows scan left to right and odd rows right to left; the error offsets below
            // flip with the direction.
            boolean leftToRight = (y & 1) == 0;
            for (int step = 0; step < width; step++) {
                int x = leftToRight ? step : width - 1 - step;
                int value = rgb[y * width + x];
                // Accumulated error is added to the source channel before matching, then clamped
                // to 0..255, so a channel of 250 carrying +12 of error is matched as 255.
                int red = clamp((int) Math.round(((value >>> 16) & 0xFF) + currentR[x + 1]));
                int green = clamp((int) Math.round(((value >>> 8) & 0xFF) + currentG[x + 1]));
                int blue = clamp((int) Math.round((value & 0xFF) + currentB[x + 1]));
                int index = nearest(red, green, blue);
                result[y * width + x] = (byte) index;
                int matched = COLORS[index];
                // Without dither the error buffers stay zero, so each pixel is matched on its own
                // value alone.
                if (dither) {
                    double errorR = red - ((matched >>> 16) & 0xFF);
                    double errorG = green - ((matched >>> 8) & 0xFF);
                    double errorB = blue - (matched & 0xFF);
                    // Buffer index i holds column i-1. Going left to right at x = 5, forward is
                    // index 7 (column 6), lowerFar is index 5 (column 4, behind) and lowerNear is
                    // index 7. Going right to left, the same x sends forward to index 5 (column
                    // 4). The weights 7, 3, 5 and 1 sixteenths add up to the whole error.
                    int forward = leftToRight ? x + 2 : x;
                    int lowerFar = leftToRight ? x : x + 2;
                    int lowerNear = leftToRight ? x + 2 : x;
                    currentR[forward] += errorR * 7.0 / 16.0;
                    currentG[forward] += errorG * 7.0 / 16.0;
                    currentB[forward] += errorB * 7.0 / 16.0;
                    nextR[lowerFar] += errorR * 3.0 / 16.0;
                    nextG[lowerFar] += errorG * 3.0 / 16.0;
                    nextB[lowerFar] += errorB * 3.0 / 16.0;
                    nextR[x + 1] += errorR * 5.0 / 16.0;
                    nextG[x + 1] += errorG * 5.0 / 16.0;
                    nextB[x + 1] += errorB * 5.0 / 16.0;
                    nextR[lowerNear] += errorR / 16.0;
                    nextG[lowerNear] += errorG / 16.0;
                    nextB[lowerNear] += errorB / 16.0;
                }
            }
            // The next-row buffers become the current ones, and the old current buffers are
            // cleared for reuse, so two rows of storage serve the whole image.
            double[] swapR = currentR;
            double[] swapG = currentG;
            double[] swapB = currentB;
            currentR = nextR;
            currentG = nextG;
            currentB = nextB;
            nextR = swapR;
            nextG = swapG;
            nextB = swapB;
            Arrays.fill(nextR, 0.0);
            Arrays.fill(nextG, 0.0);
            Arrays.fill(nextB, 0.0);
        }
        return result;
    }

    public static boolean valid(byte[] pixels) {
        return valid(pixels, PIXEL_COUNT);
    }

    public static boolean validMural(byte[] pixels) {
        return valid(pixels, MURAL_PIXEL_COUNT);
    }

    public static boolean validRender(byte[] pixels, int gridSize) {
        // Only grids of 2 to 4 maps per side are accepted, giving square renders 256, 384 or 512
        // pixels wide.
        if (gridSize < 2 || gridSize > 4) {
            return false;
        }
        int size = MAP_SIZE * gridSize;
        return valid(pixels, size * size);
    }

    public static byte[] resize(byte[] source, int sourceSize, int targetSize) {
        if (source == null || sourceSize < 1 || targetSize < 1
                || source.length != sourceSize * sourceSize) {
            throw new IllegalArgumentException("Las dimensiones de la fotografía no son válidas");
        }
        // Equal sizes return a copy rather than the input, so the caller always owns the returned
        // array.
        if (sourceSize == targetSize) {
            return source.clone();
        }
        byte[] result = new byte[targetSize * targetSize];
        double scale = (double) sourceSize / (double) targetSize;
        for (int y = 0; y < targetSize; y++) {
            // Pixel centres are aligned. Scaling 128 to 512 gives scale 0.25, so target x = 3
            // samples source 0.375 and blends columns 0 and 1 with fraction 0.375. Target x = 0
            // lands at -0.375, which is clamped to column 0 with fraction 0.
            double sourceY = (y + 0.5) * scale - 0.5;
            int y0 = Math.max(0, Math.min(sourceSize - 1, (int) Math.floor(sourceY)));
            // At the last row or column the second sample repeats the first, so edge pixels are
            // copied rather than blended.
            int y1 = Math.min(sourceSize - 1, y0 + 1);
            double fractionY = Math.max(0.0, sourceY - y0);
            for (int x = 0; x < targetSize; x++) {
                double sourceX = (x + 0.5) * scale - 0.5;
                int x0 = Math.max(0, Math.min(sourceSize - 1, (int) Math.floor(sourceX)));
                int x1 = Math.min(sourceSize - 1, x0 + 1);
                double fractionX = Math.max(0.0, sourceX - x0);
                int topLeft = rgb(source[y0 * sourceSize + x0]);
                int topRight = rgb(source[y0 * sourceSize + x1]);
                int bottomLeft = rgb(source[y1 * sourceSize + x0]);
                int bottomRight = rgb(source[y1 * sourceSize + x1]);
                // Shifted values are passed whole; interpolate masks each to its low 8 bits, which
                // isolates one channel.
                int red = interpolate(topLeft >>> 16, topRight >>> 16, bottomLeft >>> 16,
                        bottomRight >>> 16, fractionX, fractionY);
                int green = interpolate(topLeft >>> 8, topRight >>> 8, bottomLeft >>> 8,
                        bottomRight >>> 8, fractionX, fractionY);
                int blue = interpolate(topLeft, topRight, bottomLeft, bottomRight,
                        fractionX, fractionY);
                result[y * targetSize + x] = (byte) nearest(red & 0xFF, green & 0xFF,
                        blue & 0xFF);
            }
        }
        return result;
    }

    private static int interpolate(int topLeft, int topRight, int bottomLeft, int bottomRight,
            double fractionX, double fractionY) {
        double top = (topLeft & 0xFF)
                + ((topRight & 0xFF) - (topLeft & 0xFF)) * fractionX;
        double bottom = (bottomLeft & 0xFF)
                + ((bottomRight & 0xFF) - (bottomLeft & 0xFF)) * fractionX;
        return clamp((int) Math.round(top + (bottom - top) * fractionY));
    }

    /**
     * Lengths must match exactly, and each index must fall in 4..COLORS.length-1, the same range
     * that nearest, and so quantize and resize, produce.
     */
    private static boolean valid(byte[] pixels, int expectedLength) {
        if (pixels == null || pixels.length != expectedLength) {
            return false;
        }
        for (byte pixel : pixels) {
            int index = Byte.toUnsignedInt(pixel);
            if (index < 4 || index >= COLORS.length) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike valid, this accepts indices 0 to 3, returning the zero entries that buildPalette
     * leaves there.
     */
    public static int rgb(byte index) {
        int value = Byte.toUnsignedInt(index);
        if (value >= COLORS.length) {
            throw new IllegalArgumentException("Color de mapa inválido");
        }
        return COLORS[value];
    }

    private static int nearest(int red, int green, int blue) {
        // Starting at 4 means indices 0 to 3 are never chosen; the strict comparison keeps the
        // lower index on ties.
        int bestIndex = 4;
        long bestDistance = Long.MAX_VALUE;
        for (int index = 4; index < COLORS.length; index++) {
            int color = COLORS[index];
            int candidateRed = (color >>> 16) & 0xFF;
            int candidateGreen = (color >>> 8) & 0xFF;
            int candidateBlue = color & 0xFF;
            int redSum = red + candidateRed;
            int deltaRed = red - candidateRed;
            int deltaGreen = green - candidateGreen;
            int deltaBlue = blue - candidateBlue;
            // Squared channel differences weighted by the sum of the two reds. As redSum goes from
            // 0 to 510, the red weight runs 1024..1534 and the blue weight 1534..1024, while green
            // stays 2048. Every product fits in a long.
            long distance = (1024L + redSum) * deltaRed * deltaRed
                    + 2048L * deltaGreen * deltaGreen
                    + (1534L - redSum) * deltaBlue * deltaBlue;
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = index;
            }
        }
        return bestIndex;
    }

    private static int[] buildPalette() {
        // The four leading entries stay zero; entry 4 + base * 4 + shade holds each shaded color.
        int[] colors = new int[4 + BASE_COLORS.length * 4];
        for (int base = 0; base < BASE_COLORS.length; base++) {
            int color = BASE_COLORS[base];
            int red = (color >>> 16) & 0xFF;
            int green = (color >>> 8) & 0xFF;
            int blue = color & 0xFF;
            for (int shade = 0; shade < SHADES.length; shade++) {
                int factor = SHADES[shade];
                // Integer division truncates: a channel of 200 at factor 180 becomes 36000 / 255 =
                // 141.
                colors[4 + base * 4 + shade] = ((red * factor / 255) << 16)
                        | ((green * factor / 255) << 8)
                        | (blue * factor / 255);
            }
        }
        return colors;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
