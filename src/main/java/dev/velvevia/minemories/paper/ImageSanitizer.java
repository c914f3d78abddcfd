/*
 * Checks that an uploaded PNG or JPEG really starts with the signature of its declared type. It
 * then decodes the image with ImageIO, after checking the header dimensions against the Settings
 * limits, and paints it onto an opaque black RGB canvas. Finally it re-encodes the result as JPEG.
 * Encoding first tries to meet settings.targetFileBytes by lowering quality, then by shrinking the
 * picture step by step. If nothing fits, it falls back to quality 0.55 and rejects any result
 * above maxFileBytes. The returned record carries the final bytes, the final size and the fixed
 * type image/jpeg with extension jpg.
 */
package dev.velvevia.minemories.paper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

final class ImageSanitizer {
    record SanitizedImage(byte[] bytes, int width, int height, String contentType, String extension) {
    }

    private ImageSanitizer() {
    }

    /**
     * Every rejection is an IOException whose Spanish message is meant for the uploader.
     */
    static SanitizedImage sanitize(byte[] source, String declaredType, Settings settings) throws IOException {
        // The signature check runs before any ImageIO reader sees the bytes, so a body that does
        // not match its declared type is never decoded.
        requireMagic(source, declaredType);
        BufferedImage original;
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(source))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IOException("el archivo no es una imagen compatible");
            }
            ImageReader reader = readers.next();
            try {
                // Width and height are read from the header before read(0), so an image over the
                // limits is refused before its full pixel buffer is allocated.
                reader.setInput(input, true, true);
                validateDimensions(reader.getWidth(0), reader.getHeight(0), settings);
                original = reader.read(0);
            } finally {
                // Disposing in finally frees the reader even when validateDimensions throws.
                reader.dispose();
            }
        }
        if (original == null) {
            throw new IOException("no se pudo decodificar la imagen");
        }

        // TYPE_INT_RGB has no alpha channel. Filling it black first means transparent PNG pixels
        // come out black once drawn over it.
        BufferedImage opaque = new BufferedImage(original.getWidth(), original.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = opaque.createGraphics();
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, opaque.getWidth(), opaque.getHeight());
        graphics.drawImage(original, 0, 0, null);
        graphics.dispose();

        byte[] encoded = encodeForTarget(opaque, settings.jpegQuality(), settings.targetFileBytes());
        // Each pass scales both sides by one factor, keeping the aspect ratio: 0.88, or just enough
        // to bring a side to 640x360 where 0.88 would go below it. Sides are floored and clamped at
        // 640x360; e.g. 1920x1080 becomes 1689x950. The loop stops once either side reaches its floor.
        while (encoded == null && opaque.getWidth() > 640 && opaque.getHeight() > 360) {
            double scale = Math.max(0.88, Math.max(640.0 / opaque.getWidth(), 360.0 / opaque.getHeight()));
            int nextWidth = Math.max(640, (int) Math.floor(opaque.getWidth() * scale));
            int nextHeight = Math.max(360, (int) Math.floor(opaque.getHeight() * scale));
            BufferedImage resized = new BufferedImage(nextWidth, nextHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D resizeGraphics = resized.createGraphics();
            resizeGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            resizeGraphics.drawImage(opaque, 0, 0, nextWidth, nextHeight, null);
            resizeGraphics.dispose();
            opaque = resized;
            encoded = encodeForTarget(opaque, settings.jpegQuality(), settings.targetFileBytes());
        }
        // This is reached only when the loop stopped at the 640x360 floor with no encoding under
        // the target. The image is then encoded at 0.55, the same floor quality encodeForTarget
        // uses, and only maxFileBytes is checked afterwards.
        if (encoded == null) {
            encoded = encodeJpeg(opaque, 0.55F);
        }
        if (encoded.length > settings.maxFileBytes()) {
            throw new IOException("la imagen procesada excede el límite del servidor");
        }
        return new SanitizedImage(encoded, opaque.getWidth(), opaque.getHeight(), "image/jpeg", "jpg");
    }

    private static void requireMagic(byte[] source, String declaredType) throws IOException {
        // Lowercases the type, drops parameters after ";" and trims it, so "Image/JPEG; q=1"
        // becomes "image/jpeg". A null type becomes "", which matches neither format.
        String type = declaredType == null ? "" : declaredType.toLowerCase(Locale.ROOT).split(";", 2)[0].strip();
        // Bytes are masked with 0xFF because Java bytes are signed and 0x89 would otherwise
        // compare as negative.
        boolean png = source.length >= 8 && (source[0] & 0xFF) == 0x89 && source[1] == 'P' && source[2] == 'N'
                && source[3] == 'G' && source[4] == '\r' && source[5] == '\n' && source[6] == 0x1A
                && source[7] == '\n';
        // A JPEG must start with the FF D8 start-of-image marker followed by another FF marker
        // byte.
        boolean jpeg = source.length >= 3 && (source[0] & 0xFF) == 0xFF && (source[1] & 0xFF) == 0xD8
                && (source[2] & 0xFF) == 0xFF;
        // Signature and declared type must agree: a PNG body declared as image/jpeg is refused.
        // Both image/jpeg and image/jpg are accepted for JPEG.
        if ((png && "image/png".equals(type)) || (jpeg && ("image/jpeg".equals(type) || "image/jpg".equals(type)))) {
            return;
        }
        throw new IOException("solo se aceptan imágenes PNG o JPEG válidas");
    }

    private static void validateDimensions(int width, int height, Settings settings) throws IOException {
        // The product is computed in long so that, for example, 50000 x 50000 = 2.5 billion does
        // not overflow int before it is compared with maxPixels.
        long pixels = (long) width * height;
        if (width <= 0 || height <= 0 || width > settings.maxWidth() || height > settings.maxHeight()
                || pixels > settings.maxPixels()) {
            throw new IOException("las dimensiones de la imagen exceden el límite del servidor");
        }
    }

    private static byte[] encodeJpeg(BufferedImage image, float quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ByteArrayOutputStream output = new ByteArrayOutputStream();
             ImageOutputStream imageOutput = ImageIO.createImageOutputStream(output)) {
            writer.setOutput(imageOutput);
            ImageWriteParam parameters = writer.getDefaultWriteParam();
            parameters.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            parameters.setCompressionQuality(quality);
            // Only the pixels are written, with null metadata and thumbnails, so nothing from the
            // uploaded file's metadata reaches the output.
            writer.write(null, new IIOImage(image, null, null), parameters);
            // Flushing pushes the image stream's buffered bytes into the byte array before it is
            // copied out.
            imageOutput.flush();
            return output.toByteArray();
        } finally {
            writer.dispose();
        }
    }

    /** Prefiere calidad completa; baja la calidad antes de redimensionar. */
    private static byte[] encodeForTarget(BufferedImage image, float maximumQuality, int targetBytes)
            throws IOException {
        // Returns null when even quality 0.55 exceeds targetBytes, which tells sanitize to shrink
        // the image instead.
        byte[] maximum = encodeJpeg(image, maximumQuality);
        if (maximum.length <= targetBytes) {
            return maximum;
        }
        byte[] minimum = encodeJpeg(image, 0.55F);
        if (minimum.length > targetBytes) {
            return null;
        }
        float low = 0.55F;
        float high = maximumQuality;
        byte[] best = minimum;
        // Six bisection steps between 0.55 and the maximum keep the highest quality that fit. With
        // a maximum of 0.9 the first try is 0.725; if that fits, the next is 0.8125. The final gap
        // is (0.9 - 0.55) / 64, about 0.0055.
        for (int attempt = 0; attempt < 6; attempt++) {
            float quality = (low + high) / 2F;
            byte[] candidate = encodeJpeg(image, quality);
            if (candidate.length <= targetBytes) {
                best = candidate;
                low = quality;
            } else {
                high = quality;
            }
        }
        // best starts as the 0.55 encoding already known to fit, so this never returns null.
        return best;
    }
}
