/*
 * Loads Settings from small YAML strings and checks how each value is read. File sizes take unit
 * suffixes and are refused outside their range, with an error naming the key. Numbers outside
 * their range are clamped. Capture modes, channel IDs and webhook URLs are checked for a valid
 * form.
 */
package dev.velvevia.minemories.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SettingsTest {
    @Test
    void fileSizesTakeUnitsAndAreRefusedOutsideTheirRange() {
        // An empty config gives the 204800-byte default and no validation error.
        assertEquals(204800, load("").targetFileBytes());
        assertNull(load("").validationError());
        // Units count in 1024s and ignore case and spaces: 0.25M is 262144, 300 kb is 307200, and
        // a bare number is taken as bytes.
        assertEquals(262144, load("limits: {target-file-bytes: 0.25M}").targetFileBytes());
        assertEquals(307200, load("limits: {target-file-bytes: 300 kb}").targetFileBytes());
        assertEquals(65536, load("limits: {target-file-bytes: 65536}").targetFileBytes());
        // An out-of-range value keeps the default and yields an error that quotes the value in
        // upper case, as 'mucho' becoming 'MUCHO' shows.
        Settings tooLarge = load("limits: {target-file-bytes: 1G}");
        assertEquals(204800, tooLarge.targetFileBytes());
        assertEquals("limits.target-file-bytes ('1G') debe estar entre 64K y 500K", tooLarge.validationError());
        assertEquals("limits.target-file-bytes ('63K') debe estar entre 64K y 500K", load("limits: {target-file-bytes: 63K}").validationError());
        assertEquals("limits.target-file-bytes ('MUCHO') debe estar entre 64K y 500K", load("limits: {target-file-bytes: mucho}").validationError());
    }

    @Test
    void numbersAreClampedIntoTheirRanges() {
        // Each value is clamped: width 99999 to 8192, height 1 to 240, quality 2.0 to 0.98,
        // cooldown -5 to 0 and durability 1 to 8, while maxFileBytes stays at 512000.
        Settings settings = load("limits: {max-width: 99999, max-height: 1, jpeg-quality: 2.0, cooldown-seconds: -5}\ncamera: {durability: 1}");
        assertEquals(8192, settings.maxWidth());
        assertEquals(240, settings.maxHeight());
        assertEquals(0.98F, settings.jpegQuality());
        assertEquals(0, settings.cooldownSeconds());
        assertEquals(8, settings.cameraDurability());
        assertEquals(512000, settings.maxFileBytes());
    }

    @Test
    void captureModeChannelIdAndWebhookAreChecked() {
        // The capture mode is trimmed and compared without regard to case, and an unknown mode
        // such as lens falls back to AUTO.
        assertTrue(load("camera: {capture-mode: ' server '}").forceServerRenderer());
        assertTrue(load("camera: {capture-mode: client}").useClientRenderer());
        assertEquals("AUTO", load("camera: {capture-mode: lens}").cameraCaptureMode());
        // A channel ID must be numeric or empty; a 17-digit ID passes.
        assertEquals("discordsrv.channel-id debe ser un ID numérico de canal o quedar vacío",
                load("discordsrv: {channel-id: general}").validationError());
        assertNull(load("discordsrv: {channel-id: '12345678901234567'}").validationError());
        // Only an https URL makes the webhook available; an ftp URL or a string that is not a URL
        // does not.
        assertTrue(load("discord: {webhook-url: 'https://discord.com/api/webhooks/1/a'}").webhookAvailable());
        assertFalse(load("discord: {webhook-url: 'ftp://discord.com/x'}").webhookAvailable());
        assertFalse(load("discord: {webhook-url: 'not a url'}").webhookAvailable());
    }

    private static Settings load(String yaml) {
        YamlConfiguration configuration = new YamlConfiguration();
        configuration.loadFromString(yaml);
        return Settings.load(configuration);
    }
}
