/*
 * Feeds images to ImageSanitizer.sanitize under settings limited to a 64K file target and 1280 by
 * 720 pixels. The checks show that the declared content type must agree with the image bytes, that
 * every accepted image comes back as a JPEG, that dimensions beyond the limits are refused, and
 * that a large, hard-to-compress image is scaled down until it fits the byte target.
 */
package dev.velvevia.minemories.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ImageSanitizerTest {
    private static final Settings SETTINGS = settings();

    @Test
    void theDeclaredTypeMustMatchTheMagicBytes() throws IOException {
        // These are real JPEG bytes labelled as PNG, so the mismatch is refused even though the
        // image itself is valid.
        byte[] jpeg = TestServer.jpeg(320, 240);
        assertEquals("solo se aceptan imágenes PNG o JPEG válidas",
                assertThrows(IOException.class, () -> ImageSanitizer.sanitize(jpeg, "image/png", SETTINGS)).getMessage());
        // The declared type is compared without regard to case and with its parameters ignored.
        // The PNG with alpha is re-encoded as a JPEG, whose second byte is the 0xD8 of the FF D8
        // start marker, and its 320-pixel width is kept.
        ImageSanitizer.SanitizedImage clean = ImageSanitizer.sanitize(encode(new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB), "png"),
                "IMAGE/PNG; q=1", SETTINGS);
        assertEquals("image/jpeg", clean.contentType());
        assertEquals(0xD8, clean.bytes()[1] & 0xFF);
        assertEquals(320, clean.width());
    }

    @Test
    void oversizedImagesAreRefusedAndLargeOnesBroughtUnderTheTarget() throws IOException {
        // This image is 1281 wide, one pixel over max-width, so it is refused rather than scaled.
        assertEquals("las dimensiones de la imagen exceden el límite del servidor",
                assertThrows(IOException.class, () -> ImageSanitizer.sanitize(TestServer.jpeg(1281, 100), "image/jpeg", SETTINGS)).getMessage());
        BufferedImage noisy = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(7);
        // Seeded noise of 0 to 47 in each channel, plus a red ramp of x/10 (up to 127 at x = 1279,
        // so at most 174 in total), is hard to compress. It fits in 64K only after being scaled to
        // a width from 640 up to, but not including, 1280.
        for (int y = 0; y < 720; y++) for (int x = 0; x < 1280; x++) noisy.setRGB(x, y, random.nextInt(48) * 0x010101 + (x / 10 << 16));
        ImageSanitizer.SanitizedImage fitted = ImageSanitizer.sanitize(encode(noisy, "jpeg"), "image/jpeg", SETTINGS);
        assertTrue(fitted.bytes().length <= 64 * 1024, fitted.bytes().length + " bytes");
        assertTrue(fitted.width() < 1280 && fitted.width() >= 640, fitted.width() + " wide");
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, format, output);
        return output.toByteArray();
    }

    /**
     * Only the three limits are set; every other setting keeps the default that Settings.load
     * supplies.
     */
    private static Settings settings() {
        YamlConfiguration configuration = new YamlConfiguration();
        configuration.loadFromString("limits: {target-file-bytes: 64K, max-width: 1280, max-height: 720}");
        return Settings.load(configuration);
    }
}
