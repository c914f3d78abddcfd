/*
 * Reads the plugin configuration into one immutable record, pulling each numeric option back into
 * a fixed range instead of rejecting it, normalising the capture mode and parsing the webhook
 * address. Only the target file size can produce a configuration error. load stores that message
 * in the record, and validationError reports it ahead of the channel check. Callers should build
 * with load and consult validationError before relying on the values.
 */
package dev.velvevia.minemories.paper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

public record Settings(
    String serverName,
    int maxFileBytes,
    int targetFileBytes,
    int maxWidth,
    int maxHeight,
    long maxPixels,
    float jpegQuality,
    int maxCaptionCharacters,
    int ticketLifetimeSeconds,
    int cooldownSeconds,
    int globalUploadsPerMinute,
    int maxConcurrentUploads,
    boolean cameraEnabled,
    boolean requireCameraForServer,
    int cameraCaptureSessionSeconds,
    int cameraDurability,
    int cameraRollSlots,
    int rollCapacity,
    int repairPerGold,
    String cameraCaptureMode,
    boolean serverRendererEnabled,
    int serverRendererDistance,
    int serverRendererQueue,
    int serverRendererUpscale,
    boolean serverRendererEntities,
    boolean serverRendererPublish,
    boolean serverRendererGiveMap,
    boolean allowCoordinates,
    boolean showPlayerUuid,
    URI webhookUri,
    String webhookUsername,
    String webhookAvatarUrl,
    int embedColor,
    String discordSrvChannelId,
    boolean requireDiscordLink,
    boolean requireAuthMe,
    String uploadedMessage,
    String uploadFailedMessage,
    String configurationError
) {
    /**
     * Fixed 512000-byte ceiling. load always stores it as maxFileBytes and also uses it as the top
     * of the accepted target range.
     */
    private static final int HARD_MAX_FILE_BYTES = 500 * 1024;
    private static final int DEFAULT_TARGET_FILE_BYTES = 200 * 1024;
    private static final int MIN_TARGET_FILE_BYTES = 64 * 1024;
    /**
     * Accepts a decimal number with an optional unit and optional spaces, such as "200K", "0.25
     * MiB" or a bare byte count; every unit is a power of 1024, so KB and KiB mean the same.
     */
    private static final Pattern BYTE_SIZE = Pattern.compile(
        "^([0-9]+(?:\\.[0-9]+)?)\\s*(B|K|KB|KIB|M|MB|MIB|G|GB|GIB)?$",
        Pattern.CASE_INSENSITIVE
    );

    public static Settings load(FileConfiguration config) {
        // Whitespace is removed first because URI.create rejects a leading or trailing space,
        // which would leave webhookUri null.
        final String webhook = config.getString("discord.webhook-url", "").strip();
        // Read with get rather than getInt so both plain numbers and strings with units reach
        // parseFileSize.
        final ParsedByteSize targetFileSize = parseFileSize(
            "limits.target-file-bytes",
            config.get("limits.target-file-bytes"),
            DEFAULT_TARGET_FILE_BYTES,
            MIN_TARGET_FILE_BYTES,
            HARD_MAX_FILE_BYTES,
            "64K",
            "500K"
        );
        // Arguments are positional and must follow the component order; out-of-range numbers are
        // clamped silently, e.g. max-width 10000 becomes 8192 and cooldown -5 becomes 0.
        return new Settings(
            config.getString("server-name", "Minecraft"),
            HARD_MAX_FILE_BYTES,
            targetFileSize.bytes(),
            clamp(config.getInt("limits.max-width", 1920), 320, 8192),
            clamp(config.getInt("limits.max-height", 1080), 240, 8192),
            clamp(config.getLong("limits.max-pixels", 1920L * 1080L), 320L * 240L, 8192L * 4096L),
            (float) clamp(config.getDouble("limits.jpeg-quality", 0.95D), 0.45D, 0.98D),
            clamp(config.getInt("limits.max-caption-characters", 200), 0, 1000),
            clamp(config.getInt("limits.ticket-lifetime-seconds", 30), 5, 300),
            clamp(config.getInt("limits.cooldown-seconds", 10), 0, 86_400),
            clamp(config.getInt("limits.global-uploads-per-minute", 20), 1, 10_000),
            clamp(config.getInt("limits.max-concurrent-uploads", 2), 1, 16),
            config.getBoolean("camera.enabled", true),
            config.getBoolean("camera.required-for-server", true),
            clamp(config.getInt("camera.capture-session-seconds", 15 * 60), 60, 7_200),
            clamp(config.getInt("camera.durability", 64), 8, 1_024),
            clamp(config.getInt("camera.roll-slots", 3), 1, 8),
            clamp(config.getInt("camera.roll-capacity", 12), 1, 64),
            clamp(config.getInt("camera.repair-per-gold", 8), 1, 64),
            captureMode(config.getString("camera.capture-mode", "AUTO")),
            config.getBoolean("camera.server-renderer.enabled", true),
            clamp(config.getInt("camera.server-renderer.max-distance", 48), 16, 64),
            clamp(config.getInt("camera.server-renderer.max-queue", 4), 1, 16),
            clamp(config.getInt("camera.server-renderer.discord-upscale", 4), 1, 8),
            config.getBoolean("camera.server-renderer.render-entities", true),
            config.getBoolean("camera.server-renderer.publish-to-discord", true),
            config.getBoolean("camera.server-renderer.give-map", true),
            config.getBoolean("privacy.allow-coordinates", true),
            config.getBoolean("privacy.show-player-uuid", false),
            parseUri(webhook),
            config.getString("discord.username", "Minemories"),
            config.getString("discord.avatar-url", ""),
            config.getInt("discord.embed-color", 0x5865F2),
            config.getString("discordsrv.channel-id", "").strip(),
            config.getBoolean("discordsrv.require-linked-account", false),
            config.getBoolean("authme.require-authenticated", true),
            config.getString("messages.uploaded", "§aTu recuerdo fue publicado en Discord."),
            config.getString("messages.upload-failed", "§cNo se pudo publicar tu recuerdo: {reason}"),
            targetFileSize.error()
        );
    }

    /**
     * Returns the first problem as a message, or null when usable; a blank channel passes,
     * anything else must be 17 to 20 digits.
     */
    public String validationError() {
        if (this.configurationError != null) return this.configurationError;
        if (!this.discordSrvChannelId.isBlank() && !this.discordSrvChannelId.matches("[0-9]{17,20}")) {
            return "discordsrv.channel-id debe ser un ID numérico de canal o quedar vacío";
        }
        return null;
    }

    /**
     * True only for an http or https scheme; a relative value has a null scheme and fails, and a
     * malformed one was already stored as null.
     */
    public boolean webhookAvailable() {
        return this.webhookUri != null
            && ("http".equalsIgnoreCase(this.webhookUri.getScheme())
                || "https".equalsIgnoreCase(this.webhookUri.getScheme()));
    }

    /**
     * With AUTO neither this nor forceServerRenderer is true.
     */
    public boolean useClientRenderer() {
        return "CLIENT".equals(this.cameraCaptureMode);
    }

    public boolean forceServerRenderer() {
        return "SERVER".equals(this.cameraCaptureMode);
    }

    /**
     * The root locale keeps upper-casing independent of the server locale, so " client " maps to
     * CLIENT; null and unknown text become AUTO.
     */
    private static String captureMode(String configured) {
        String mode = configured == null ? "AUTO" : configured.strip().toUpperCase(Locale.ROOT);
        return switch (mode) {
            case "CLIENT", "SERVER" -> mode;
            default -> "AUTO";
        };
    }

    /**
     * Null means the option is absent and yields the default without error; a pattern mismatch, an
     * out-of-range value or one too large for a long yields the default plus a message built from
     * the labels.
     */
    private static ParsedByteSize parseFileSize(
        String path,
        Object configured,
        int defaultBytes,
        int minimum,
        int maximum,
        String minimumLabel,
        String maximumLabel
    ) {
        if (configured == null) return new ParsedByteSize(defaultBytes, null);
        // The unit switch below compares upper-case strings only, so this upper-casing is needed
        // even though the pattern ignores case.
        String value = configured.toString().strip().toUpperCase(Locale.ROOT);
        Matcher matcher = BYTE_SIZE.matcher(value);
        if (!matcher.matches()) {
            return invalidFileSize(path, value, defaultBytes, minimumLabel, maximumLabel);
        }

        long multiplier = switch (matcher.group(2) == null ? "B" : matcher.group(2)) {
            case "K", "KB", "KIB" -> 1024L;
            case "M", "MB", "MIB" -> 1024L * 1024L;
            case "G", "GB", "GIB" -> 1024L * 1024L * 1024L;
            default -> 1L;
        };
        try {
            // Fractions stay exact and round half up to whole bytes: "100.4K" is 100.4 × 1024 =
            // 102809.6, stored as 102810; longValueExact throws if the product exceeds a long.
            long bytes = new BigDecimal(matcher.group(1))
                .multiply(BigDecimal.valueOf(multiplier))
                .setScale(0, RoundingMode.HALF_UP)
                .longValueExact();
            // Checking the long before the cast keeps the int narrowing from overflowing; "1.5M"
            // is 1572864 bytes, above 512000, so it falls back to the default.
            if (bytes < minimum || bytes > maximum) {
                return invalidFileSize(path, value, defaultBytes, minimumLabel, maximumLabel);
            }
            return new ParsedByteSize((int) bytes, null);
        } catch (ArithmeticException ignored) {
            return invalidFileSize(path, value, defaultBytes, minimumLabel, maximumLabel);
        }
    }

    private static ParsedByteSize invalidFileSize(
        String path,
        String value,
        int defaultBytes,
        String minimumLabel,
        String maximumLabel
    ) {
        return new ParsedByteSize(
            defaultBytes,
            path + " ('" + value + "') debe estar entre " + minimumLabel + " y " + maximumLabel
        );
    }

    private static URI parseUri(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return URI.create(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Each overload pulls a value to the nearest bound, e.g. clamp(0, 1, 16) gives 1.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static long clamp(long value, long minimum, long maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * error is null when the value was accepted or absent.
     */
    private record ParsedByteSize(int bytes, String error) {}
}
